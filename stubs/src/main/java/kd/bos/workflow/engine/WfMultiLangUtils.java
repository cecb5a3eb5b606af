/* Stand-in for the workflow engine's multi-language utilities. */
package kd.bos.workflow.engine;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;

public class WfMultiLangUtils {

    /** Cuts the text of every locale to [start, end). */
    public static ILocaleString subString(ILocaleString text, int start, int end) {
        if (text == null) {
            return null;
        }
        ILocaleString result = new LocaleString();
        text.forEach((locale, value) -> result.put(locale, StringUtils.substring(value, start, end)));
        return result;
    }
}
