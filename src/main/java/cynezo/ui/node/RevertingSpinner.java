/*
 * Spinner that reverts unparseable editor text to the last committed value instead of failing, and
 * tracks what the text would currently parse to as a separate uncommitted value. Every constructor
 * runs setUp, which puts StatisticsFormatter-based converters on integer and double factories and
 * then wraps the factory's converter. The unwrapped converter is kept aside and drives the
 * uncommitted value, which is null when the text is unparseable or outside min/max; null also
 * marks the editor invalid. The wrapping is redone whenever the factory or its converter is
 * replaced.
 */
package cynezo.ui.node;

import java.text.ParseException;

import javafx.beans.NamedArg;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.ObservableList;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextInputControl;
import javafx.util.StringConverter;

import cynezo.ui.Styles;
import cynezo.util.BindingUtil;
import cynezo.util.ListenerManager;
import cynezo.util.StatisticsFormatter;

public class RevertingSpinner<T> extends Spinner<T> {

	/**
	 * Holds the factory's converter as it was before wrapping; parsing through it returns null or
	 * throws instead of reverting.
	 */
	private final ObjectProperty<StringConverter<T>> nonRevertingStringConverterProperty = new SimpleObjectProperty<>();
	/**
	 * Follows the text of whichever editor is current, so replacing the editor keeps the
	 * uncommitted value in sync.
	 */
	private final ReadOnlyObjectProperty<String> textProperty = BindingUtil.mapToCollapsedPropertyHandlingNull(this.editorProperty(), TextInputControl::textProperty);

	private final ReadOnlyObjectWrapper<T> uncommittedValueProperty = new ReadOnlyObjectWrapper<>();
	private final ListenerManager listenerManager = new ListenerManager();

	public RevertingSpinner() {
		super();
		setUp();
	}

	public RevertingSpinner(@NamedArg("min") int min, @NamedArg("max") int max, @NamedArg("initialValue") int initialValue) {
		super(min, max, initialValue);
		setUp();
	}

	public RevertingSpinner(@NamedArg("min") int min, @NamedArg("max") int max, @NamedArg("initialValue") int initialValue, @NamedArg("amountToStepBy") int amountToStepBy) {
		super(min, max, initialValue, amountToStepBy);
		setUp();
	}

	public RevertingSpinner(@NamedArg("min") double min, @NamedArg("max") double max, @NamedArg("initialValue") double initialValue) {
		super(min, max, initialValue);
		setUp();
	}

	public RevertingSpinner(@NamedArg("min") double min, @NamedArg("max") double max, @NamedArg("initialValue") double initialValue, @NamedArg("amountToStepBy") double amountToStepBy) {
		super(min, max, initialValue, amountToStepBy);
		setUp();
	}

	public RevertingSpinner(@NamedArg("items") ObservableList<T> items) {
		super(items);
		setUp();
	}

	public RevertingSpinner(@NamedArg("valueFactory") SpinnerValueFactory<T> valueFactory) {
		super(valueFactory);
		setUp();
	}

	public ReadOnlyObjectProperty<T> getUncommittedValueProperty() {
		return this.uncommittedValueProperty.getReadOnlyProperty();
	}

	public T getUncommittedValue() {
		return this.uncommittedValueProperty.get();
	}

	private void setUp() {
		// Bound before any converter is stored, so the uncommitted value is null until
		// updateConverters fills the converter property.
		bindUncommittedValueToText();

		// These converters are installed before updateConverters, so they are the ones that get
		// wrapped.
		if(this.getValueFactory() instanceof SpinnerValueFactory.IntegerSpinnerValueFactory) {
			((SpinnerValueFactory.IntegerSpinnerValueFactory) this.getValueFactory()).setConverter(new StringConverter<>() {
				@Override
				public String toString(Integer i) {
					return i == null
							? ""
							: StatisticsFormatter.formatInteger(i);
				}

				@Override
				public Integer fromString(String string) {
					if(string == null) {
						return null;
					} else {
						string = string.trim();
						try {
							Number number = StatisticsFormatter.parseWholeString(string);
							// Rejects fractions and overflow: "2.5" gives intValue 2 against 2.5,
							// so null; "3000000000" wraps to a different int than 3.0E9, so also
							// null; "3" gives 3.
							return number.intValue() == number.doubleValue()
									? number.intValue()
									: null;
						} catch(ParseException e) {
							return null;
						}
					}
				}
			});
		} else if(this.getValueFactory() instanceof SpinnerValueFactory.DoubleSpinnerValueFactory) {
			((SpinnerValueFactory.DoubleSpinnerValueFactory) this.getValueFactory()).setConverter(new StringConverter<>() {
				@Override
				public String toString(Double d) {
					return d == null
							? ""
							: StatisticsFormatter.toDecimalPlacesAsNecessary(d);
				}

				@Override
				public Double fromString(String string) {
					if(string == null) {
						return null;
					} else {
						string = string.trim();
						try {
							// Any parseable number is accepted, fractions included; range checks
							// happen in the uncommitted-value binding.
							return StatisticsFormatter.parseWholeString(string).doubleValue();
						} catch(ParseException e) {
							return null;
						}
					}
				}
			});
		}

		// Stores the unwrapped converter and wraps it, so the editor text below is formatted by
		// the same converter that later commits use.
		updateConverters();

		if(this.getValueFactory() != null) {
			// Rewrites the initial text with the newly installed converter, e.g. an integer
			// factory's value shown through StatisticsFormatter.formatInteger.
			this.getEditor().setText(this.getValueFactory().getConverter().toString(this.getValueFactory().getValue()));
		}
	}

	private void bindUncommittedValueToText() {
		// Recomputed whenever the editor text or the unwrapped converter changes.
		this.uncommittedValueProperty.bind(Bindings.createObjectBinding(() -> {
			try {
				StringConverter<T> converter = this.nonRevertingStringConverterProperty.get();
				// With no factory the converter is null and this throws; the catch turns that,
				// like any parse failure, into null.
				T value = converter.fromString(this.textProperty.get());
				SpinnerValueFactory<T> valueFactory = this.getValueFactory();
				// Out-of-range values count as invalid: with min 0 and max 10, "12" parses to 12
				// and yields null.
				if(valueFactory instanceof SpinnerValueFactory.IntegerSpinnerValueFactory
						&& value instanceof Integer
						&& ((Integer) value < ((SpinnerValueFactory.IntegerSpinnerValueFactory) valueFactory).getMin()
						|| (Integer) value > ((SpinnerValueFactory.IntegerSpinnerValueFactory) valueFactory).getMax())) {
					return null;
				} else if(valueFactory instanceof SpinnerValueFactory.DoubleSpinnerValueFactory
						&& value instanceof Double
						&& ((Double) value < ((SpinnerValueFactory.DoubleSpinnerValueFactory) valueFactory).getMin()
						|| (Double) value > ((SpinnerValueFactory.DoubleSpinnerValueFactory) valueFactory).getMax())) {
					return null;
				}
				return value;
			} catch(Throwable t) {
				return null;
			}
		}, this.textProperty, this.nonRevertingStringConverterProperty));
		// Also reacts to editor changes, so a replaced editor gets the current invalid state.
		BindingUtil.addEagerListenersAndFire(() -> {
			this.getEditor().pseudoClassStateChanged(Styles.INVALID_PSEUDO_CLASS, this.uncommittedValueProperty.get() == null);
		}, this.uncommittedValueProperty, this.editorProperty());
	}

	private void updateConverters() {
		// Clears listeners from the previous call, so each pass leaves one listener per observed
		// property.
		this.listenerManager.detachAll();
		SpinnerValueFactory<T> valueFactory = this.getValueFactory();
		if(valueFactory != null) {
			StringConverter<T> originalConverter = valueFactory.getConverter();
			this.nonRevertingStringConverterProperty.set(originalConverter);

			if(originalConverter != null) {
				// The wrapper formats by delegation; on a parse failure or null it writes the
				// current value back into the editor and returns it, so committing bad text
				// reverts instead of throwing.
				valueFactory.setConverter(new StringConverter<T>() {
					@Override
					public String toString(T value) {
						return originalConverter.toString(value);
					}

					@Override
					public T fromString(String str) {
						try {
							T originalConverterValue = originalConverter.fromString(str);
							if(originalConverterValue == null) {
								// Null from the original is treated as a failure so it reaches the
								// revert path.
								throw new NullPointerException();
							} else {
								return originalConverterValue;
							}
						} catch(Throwable t) {
							T previousValue = valueFactory.getValue();
							// Calls the wrapper's own toString, which delegates to the original
							// converter.
							RevertingSpinner.this.getEditor().setText(toString(previousValue));
							return previousValue;
						}
					}
				});
			}

			// Attached after setConverter above, so installing the wrapper does not trigger this
			// listener; a converter set later is stored and wrapped by a new pass.
			this.listenerManager.attach(valueFactory.converterProperty(), obs -> {
				updateConverters();
			});
		} else {
			this.nonRevertingStringConverterProperty.set(null);
		}
		// Re-attached on every pass because detachAll removed it; a new factory starts a fresh
		// pass that wraps its converter.
		this.listenerManager.attach(this.valueFactoryProperty(), obs -> {
			updateConverters();
		});
	}

}
