/*
 * Maps a dimension identifier to a TreeNodeService, with organisation-team trees as the default.
 */
package kd.hr.hrcs.bussiness.servicehelper.perm.preview;

/**
 * 预览树节点查询的工厂：orgTeam 行政组织，bizOrg/funcDim 业务组织，common 通用基础资料树
 */
public class TreeNodeServiceFactory {

    private TreeNodeServiceFactory() {
    }

    public static TreeNodeService getTreeNodeService(String identify) {
        // Any unlisted identifier, orgTeam included, gets the organisation-team service; a null
        // identifier throws NullPointerException.
        switch (identify) {
            case "bizOrg":
            case "funcDim":
                return new BaseDataTreeNodeService(true);
            case "common":
                return new BaseDataTreeNodeService(false);
            default:
                return new OrgTeamTreeNodeService();
        }
    }
}
