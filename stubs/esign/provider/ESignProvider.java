// Outside e-signature provider stand-in: answers the provider's open API in process from the accounts of the run's data (entity esignprovider_app: appid, appsecret, serverurl, opencorpid, sealids).
package esign.provider;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class ESignProvider {
    public static final String ACCOUNTS = "esignprovider_app";

    private ESignProvider() {
    }

    /** The credential test of an app: the server address, app id and secret must match an account. */
    public static Map<String, Object> checkApp(String serverUrl, String appId, String appSecret) {
        DynamicObject account = account(appId);
        if (account == null || !account.getString("appsecret").equals(appSecret)) {
            return answer("401", "appId or appSecret is wrong", null);
        }
        if (account.getString("serverurl") != null && !account.getString("serverurl").equals(serverUrl)) {
            return answer("404", "no provider server at " + serverUrl, null);
        }
        return answer("100000", "success", null);
    }

    /** The address of the page where the owner of the seals grants their free signing for the given period. */
    public static Map<String, Object> sealFreeSignUrl(String appId, String appSecret, String openCorpId, Collection<?> sealIds,
                                                      String businessId, Date start, Date end) {
        DynamicObject account = account(appId);
        if (account == null || !account.getString("appsecret").equals(appSecret)) {
            return answer("401", "appId or appSecret is wrong", null);
        }
        if (openCorpId == null || !openCorpId.equals(account.getString("opencorpid"))) {
            return answer("210002", "unknown openCorpId " + openCorpId, null);
        }
        String known = account.getString("sealids");
        List<String> seals = Arrays.asList(known == null ? new String[0] : known.split(","));
        TreeSet<String> asked = new TreeSet<>();
        for (Object sealId : sealIds) {
            if (!seals.contains(String.valueOf(sealId))) {
                return answer("210003", "unknown seal " + sealId, null);
            }
            asked.add(String.valueOf(sealId));
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String url = account.getString("serverurl") + "/seal/free-sign?openCorpId=" + openCorpId + "&sealIds=" + String.join(",", asked)
            + "&businessId=" + businessId + "&start=" + (start == null ? "" : day.format(start)) + "&end=" + (end == null ? "" : day.format(end));
        return answer("100000", "success", url);
    }

    private static DynamicObject account(String appId) {
        List<DynamicObject> rows = Store.get().query(ACCOUNTS, new QFilter[] {new QFilter("appid", "=", appId)}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static Map<String, Object> answer(String code, String msg, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }
}
