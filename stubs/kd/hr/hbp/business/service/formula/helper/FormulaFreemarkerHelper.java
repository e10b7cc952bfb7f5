// HR base library replacement: renders the formula HTML templates with FreeMarker.
package kd.hr.hbp.business.service.formula.helper;

import java.io.IOException;
import java.io.StringWriter;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import kd.bos.exception.KDBizException;

public class FormulaFreemarkerHelper {
    private static final Configuration CONFIG = new Configuration(Configuration.VERSION_2_3_34);

    static {
        StringTemplateLoader loader = new StringTemplateLoader();
        loader.putTemplate("FormulaEditDesc", "<div class=\"func-name\">${name}</div><div class=\"func-desc\">${desc}</div>"
            + "<ul><#list params as param><li>${param}</li></#list></ul>");
        CONFIG.setTemplateLoader(loader);
        CONFIG.setDefaultEncoding("UTF-8");
    }

    public static String getFreemarkerString(Object model, String templateName) {
        try {
            StringWriter out = new StringWriter();
            CONFIG.getTemplate(templateName).process(model, out);
            return out.toString();
        } catch (IOException | TemplateException e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
