/*
 * Collects the validation errors of a role-permission import per sheet, keyed by row, and records
 * which role each row belongs to, so failed roles can be counted. The role-list, dimension,
 * data-range and field-permission sheets each pair a row-to-message map with a row-to-role map.
 * The function sheet keeps messages per row and column and resolves roles through separate row and
 * column role maps. All maps are filled in place through the getters, and getErrorRoleNumList
 * reads whatever they hold at call time.
 */
package kd.hr.hrcs.common.model.perminit;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 角色权限初始化校验结果：各页签按Excel行号记录错误信息，并记录各行所属角色，用于统计失败角色数
 */
public class PermRoleInitValidateBO {
    /**
     * A TreeMap keeps error rows in ascending row order.
     */
    private final Map<Integer, String> roleErrMsgMap = new TreeMap<>();
    /**
     * 行 -> (列 -> 错误信息)；表头行的列错误对应该列的角色
     */
    private final Map<Integer, Map<Integer, String>> functionItemErrMsgMap = new TreeMap<>();
    private final ErrMsgBO dimErrMsgBO = new ErrMsgBO();
    private final ErrMsgBO dataRangeInitValidateBO = new ErrMsgBO();
    private final ErrMsgBO fieldPermInitValidateBO = new ErrMsgBO();
    private final Map<Integer, String> roleRowMap = new HashMap<>(16);
    /**
     * Function-sheet row to the roles of that row; a missing or empty set makes the count fall
     * back to column roles.
     */
    private final Map<Integer, Set<String>> funcRowRoles = new HashMap<>(16);
    /**
     * Function-sheet column to the role of that column.
     */
    private final Map<Integer, String> funcColRoles = new HashMap<>(16);

    public Map<Integer, String> getRoleErrMsgMap() {
        return roleErrMsgMap;
    }

    public Map<Integer, Map<Integer, String>> getFunctionItemErrMsgMap() {
        return functionItemErrMsgMap;
    }

    public ErrMsgBO getDimErrMsgBO() {
        return dimErrMsgBO;
    }

    public ErrMsgBO getDataRangeInitValidateBO() {
        return dataRangeInitValidateBO;
    }

    public ErrMsgBO getFieldPermInitValidateBO() {
        return fieldPermInitValidateBO;
    }

    public Map<Integer, String> getRoleRowMap() {
        return roleRowMap;
    }

    public Map<Integer, Set<String>> getFuncRowRoles() {
        return funcRowRoles;
    }

    public Map<Integer, String> getFuncColRoles() {
        return funcColRoles;
    }

    /**
     * 失败角色数：角色基本信息、功能权限、维度、数据范围、字段权限。
     * 按调用时的错误信息计算，读取时发现的错误合并进来后也会计入；没有角色编码的错误行按一个角色计。
     */
    public List<Integer> getErrorRoleNumList() {
        // If a row has roles of its own, those roles count. Otherwise, if any error column maps to
        // a role, each error column adds its role or a unique '#row#col' placeholder. Failing
        // both, the row counts once as '#row'. Example: row 5 has errors in columns 3 and 4, no
        // row roles, and funcColRoles is {3=R1}; this adds R1 and '#5#4', which is two roles.
        Set<String> funcRoles = new HashSet<>(16);
        functionItemErrMsgMap.forEach((row, colMap) -> {
            Set<String> rowRoles = funcRowRoles.getOrDefault(row, Collections.emptySet());
            if (!rowRoles.isEmpty()) {
                funcRoles.addAll(rowRoles);
            } else if (colMap.keySet().stream().anyMatch(funcColRoles::containsKey)) {
                colMap.keySet().forEach(col -> funcRoles.add(funcColRoles.getOrDefault(col, "#" + row + "#" + col)));
            } else {
                funcRoles.add("#" + row);
            }
        });
        return Arrays.asList(count(roleErrMsgMap, roleRowMap), funcRoles.size(), count(dimErrMsgBO.getErrMsgMap(), dimErrMsgBO.getRowRoleMap()),
                count(dataRangeInitValidateBO.getErrMsgMap(), dataRangeInitValidateBO.getRowRoleMap()),
                count(fieldPermInitValidateBO.getErrMsgMap(), fieldPermInitValidateBO.getRowRoleMap()));
    }

    /**
     * Counts distinct roles among error rows. A row with a null or empty role counts on its own as
     * '#row', so two such rows give 2, while two rows of role R give 1.
     */
    private static int count(Map<Integer, String> errMsgMap, Map<Integer, String> rowRoleMap) {
        Set<String> roles = new HashSet<>(16);
        errMsgMap.keySet().forEach(row -> {
            String role = rowRoleMap.get(row);
            roles.add(role == null || role.isEmpty() ? "#" + row : role);
        });
        return roles.size();
    }

    /**
     * 一个页签的校验结果：行 -> 错误信息，行 -> 角色编码
     */
    public static class ErrMsgBO {
        private final Map<Integer, String> errMsgMap = new TreeMap<>();
        private final Map<Integer, String> rowRoleMap = new HashMap<>(16);

        public Map<Integer, String> getErrMsgMap() {
            return errMsgMap;
        }

        public Map<Integer, String> getRowRoleMap() {
            return rowRoleMap;
        }
    }
}
