package cynezo.ui.util.i18n;

/**
 * Implements all three InternationallyNamed methods from one QuasiMutableString given at
 * construction. Canonical and display names therefore always come from the same source.
 */
public abstract class InternationallyNamedBase implements InternationallyNamed {
	
	private final QuasiMutableString internationalName;
	
	public InternationallyNamedBase(QuasiMutableString internationalName) {
		this.internationalName = internationalName;
	}
	
	/**
	 * Returns the canonical, persistent name of the object. This will remain the
	 * same no matter how the object's international name changes. The canonical
	 * name can be stored e.g. in preferences files.
	 *
	 * (In contrast to the name returned by {@link #getInternationalName()} or the
	 * international name property returned by
	 * {@link #getInternationalNameProperty()}, the name returned by this method
	 * should be used in preferences files, as the name that is shown in the
	 * user's selected language can change multiple times over one program
	 * execution.)
	 */
	@Override
	public String getCanonicalName() {
		// Fixed when the QuasiMutableString was created, so this value never changes for the
		// lifetime of this object.
		return internationalName.toCanonicalString();
	}
	
	/**
	 * Gets the name currently shown to the user for this object.
	 *
	 * This is not necessarily the name under which the object is stored, it is a)
	 * for display purposes and b) may change as the user switches languages. If
	 * so, call {@link #getCanonicalName()} instead.
	 */
	@Override
	public String getInternationalName() {
		// Reads the current display value, which can differ between two calls if the language
		// changes in between.
		return internationalName.get();
	}
	
	/**
	 * Returns a property for this object's international name. As the user
	 * changes their selected language, the property updates to match the
	 * international name in the currently-selected language. This is suitable e.g.
	 * to bind to the text of a label that displays the name of the object.
	 */
	@Override
	public QuasiMutableString getInternationalNameProperty() {
		// Always the same instance, so listeners or bindings attached to it keep receiving every
		// later language change.
		return internationalName;
	}
}
