// Host platform stand-in: the function groups and functions of a function XML file (<FunctionGroup id name/>, <FunctionType id groupId name def desc/>).
package kd.bos.entity.function;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionTypes {
    private final List<FunctionGroup> functionGroups = new ArrayList<>();
    private final List<FunctionType> functionTypes = new ArrayList<>();

    public List<FunctionGroup> getFunctionGroups() {
        return functionGroups;
    }

    public List<FunctionType> getFunctionTypes() {
        return functionTypes;
    }

    public static FunctionTypes get(URL url, boolean cache) {
        FunctionTypes types = new FunctionTypes();
        try (InputStream in = url.openStream()) {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            NodeList groups = root.getElementsByTagName("FunctionGroup");
            for (int i = 0; i < groups.getLength(); i++) {
                Element e = (Element) groups.item(i);
                FunctionGroup group = new FunctionGroup();
                group.setId(e.getAttribute("id"));
                group.setName(new LocaleString(e.getAttribute("name")));
                types.functionGroups.add(group);
            }
            NodeList functions = root.getElementsByTagName("FunctionType");
            for (int i = 0; i < functions.getLength(); i++) {
                Element e = (Element) functions.item(i);
                FunctionType type = new FunctionType();
                type.setId(e.getAttribute("id"));
                type.setGroupId(e.getAttribute("groupId"));
                type.setName(new LocaleString(e.getAttribute("name")));
                type.setDef(e.getAttribute("def"));
                type.setDesc(new LocaleString(e.getAttribute("desc")));
                types.functionTypes.add(type);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read functions " + url, e);
        }
        return types;
    }
}
