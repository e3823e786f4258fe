package cynezo.ir.search.indexsearch;

import cynezo.ui.util.i18n.I18n;

/**
 * {@link Exception} thrown during query execution when query containment is not supported for the type of query passed.
 */
public class UnsupportedContainmentException extends Exception {

    /**
     * The message is looked up through I18n under "query.unsupportedContainment".
     */
    public UnsupportedContainmentException() {
        super(I18n.getMessage("query.unsupportedContainment"));
    }

}
