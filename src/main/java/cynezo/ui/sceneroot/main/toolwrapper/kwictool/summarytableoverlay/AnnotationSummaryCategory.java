/*
 * Summary category for one user annotation category, labelled through the categoryLabel message
 * with the category's name, or the localised no-category text when that name is null.
 */
package cynezo.ui.sceneroot.main.toolwrapper.kwictool.summarytableoverlay;

import cynezo.corpus.userannotation.AnnotationCategory;
import cynezo.ui.util.NullUtil;
import cynezo.ui.util.i18n.I18n;

public class AnnotationSummaryCategory extends SummaryCategory {

    public final AnnotationCategory annotationCategory;

    public AnnotationSummaryCategory(AnnotationCategory annotationCategory) {
        // The fallback text is looked up eagerly, even when the name is present.
        super(I18n.getMessage("annotations.categoryLabel", NullUtil.firstNotNull(
                annotationCategory.getName(),
                I18n.getMessage("annotations.noCategory")
        )));
        this.annotationCategory = annotationCategory;
    }

}
