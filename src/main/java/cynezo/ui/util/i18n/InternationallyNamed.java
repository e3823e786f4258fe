package cynezo.ui.util.i18n;

/**
 * Something with two names: a stable canonical name, suitable as a stored key, and a display name
 * that follows the selected language. Code that persists or compares identity should use only the
 * canonical name.
 */
public interface InternationallyNamed {
	
	/**
	 * Returns the canonical, persistent name of the object. This will remain the
	 * same no matter how the object's international name changes. The canonical
	 * name can be stored e.g. in preferences files.
	 *
	 * (In contrast to the name returned by {@link #getInternationalName()} or the
	 * international name property returned by
	 * {@link #getInternationalNameProperty()}, the name returned by this method
	 * should be used in preference files, as the name that is shown in the user's
	 * selected language can change multiple times over one program execution.)
	 */
	String getCanonicalName();
	
	/**
	 * Gets the name currently shown to the user for this object. This can be
	 * shown when identifying the object to the user.
	 *
	 * This is not necessarily the name that is stored e.g. in preference files.
	 * If so, call {@link #getCanonicalName()} instead.
	 */
	String getInternationalName();
	
	/**
	 * Returns a property for this object's international name. This is
	 * updated as the user changes their selected language. This is suitable for
	 * labelling bound to the object, to display how the object is named in the
	 * user's locale.
	 */
	QuasiMutableString getInternationalNameProperty();
}
