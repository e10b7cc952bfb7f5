package kd.hr.hrcs.bussiness.service.perm.init;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 角色权限初始化：把导入行组装成初始化记录
 */
public class PermRoleDataPckService {
    /**
     * 模板显示文本 -> 编码
     */
    public static final Map<String, String> ROLE_PROPERTY = new LinkedHashMap<>(2);
    public static final Map<String, String> USE_SCOPE = new LinkedHashMap<>(3);
    public static final Map<String, String> ROLE_BC = new LinkedHashMap<>(2);

    static {
        ROLE_PROPERTY.put("通用角色", "0");
        ROLE_PROPERTY.put("业务角色", "1");
        USE_SCOPE.put("私有", "0");
        USE_SCOPE.put("分配", "1");
        USE_SCOPE.put("公开", "2");
        ROLE_BC.put("否", "0");
        ROLE_BC.put("是", "1");
    }

    private final Set<String> roleSet;

    public PermRoleDataPckService(Set<String> roleSet) {
        this.roleSet = roleSet;
    }

    /**
     * 显示文本转编码；不认识的文本原样返回，由校验报错
     */
    public String getUseScope(String text) {
        return USE_SCOPE.getOrDefault(text, text);
    }

    public String getRoleBc(String text) {
        return ROLE_BC.getOrDefault(text, text);
    }

    public String getRoleProperty(String text) {
        return ROLE_PROPERTY.getOrDefault(text, text);
    }
}
