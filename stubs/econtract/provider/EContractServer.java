// Outside server replacement: the e-contract signing service ("IHRCSEContractService"): contracts, signer authorisation and signatures, kept in memory for one run.
package econtract.provider;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.bos.host.Console;
import kd.hr.hbp.common.model.econtract.ContractView;
import kd.hr.hbp.common.model.econtract.SignReqParam;
import kd.hr.hbp.common.model.econtract.SignRespParam;

public final class EContractServer {
    private static final String SITE = "https://econtract.example/";
    private static final Map<String, Contract> CONTRACTS = new LinkedHashMap<>();
    private static final Set<String> AUTHORISED = new HashSet<>();

    private EContractServer() {
    }

    private static final class Contract {
        private long org;
        private String signer;
        private boolean personSigned;
        private boolean companySigned;
        private boolean cancelled;
    }

    /** Starts a run with no contracts and no authorised signers. */
    public static void reset() {
        CONTRACTS.clear();
        AUTHORISED.clear();
    }

    /** Starts a contract from the request's file, sealed by the company at once when auto-signed; an unauthorised signer must authorise first. */
    public static SignRespParam toSign(SignReqParam req) {
        String signer = signer(req);
        Contract contract = new Contract();
        contract.org = req.getOrg();
        contract.signer = signer;
        contract.companySigned = req.isAutoSign();
        String no = "EC" + (1000 + CONTRACTS.size() + 1);
        CONTRACTS.put(no, contract);
        SignRespParam resp = new SignRespParam();
        resp.setContractNo(no);
        if (canHandSign(contract)) {
            resp.setAuthUrl("");
            resp.setHandSignUrl(SITE + "handsign/" + no);
        } else {
            resp.setAuthUrl(SITE + "auth/" + no);
        }
        return resp;
    }

    public static Boolean authStatus(SignReqParam req) {
        return AUTHORISED.contains(signer(req));
    }

    public static SignRespParam getHandSignUrl(String no, SignReqParam req) {
        Contract contract = contract(req.getOrg(), no);
        SignRespParam resp = new SignRespParam();
        resp.setContractNo(no);
        if (canHandSign(contract)) {
            resp.setHandSignUrl(SITE + "handsign/" + no);
        }
        return resp;
    }

    public static Boolean signStatus(SignReqParam req, String no) {
        return contract(req.getOrg(), no).personSigned;
    }

    public static SignRespParam getPrevAndDown(Long org, String no) {
        contract(org, no);
        return view(no);
    }

    /** The company signs by the request's template. */
    public static SignRespParam signNew(SignReqParam req, String no) {
        return companySign(req.getOrg(), no);
    }

    /** The company signs by a template type. */
    public static SignRespParam sign(Long org, Long templateTypeId, String no) {
        return companySign(org, no);
    }

    /** A contract not yet signed by both sides can be cancelled. */
    public static Boolean cancel(Long org, String no) {
        Contract contract = contract(org, no);
        if (contract.cancelled || contract.personSigned && contract.companySigned) {
            return false;
        }
        contract.cancelled = true;
        return true;
    }

    /** The user opens a URL the service gave: an authorisation page authorises the signer, a hand-sign page signs. */
    public static void visit(String url) {
        String page = url.startsWith(SITE) ? url.substring(SITE.length()) : "";
        Contract contract = page.contains("/") ? CONTRACTS.get(page.substring(page.indexOf('/') + 1)) : null;
        if (contract == null) {
            Console.say("visit " + url + ": not found");
        } else if (page.startsWith("auth/")) {
            AUTHORISED.add(contract.signer);
            Console.say("visit " + url + ": " + contract.signer + " authorised");
        } else if (page.startsWith("handsign/") && canHandSign(contract)) {
            contract.personSigned = true;
            Console.say("visit " + url + ": signed by " + contract.signer);
        } else {
            Console.say("visit " + url + ": refused");
        }
    }

    /** Only an authorised signer of a contract not cancelled may sign by hand. */
    private static boolean canHandSign(Contract contract) {
        return AUTHORISED.contains(contract.signer) && !contract.cancelled;
    }

    private static SignRespParam companySign(long org, String no) {
        Contract contract = contract(org, no);
        if (contract.cancelled) {
            throw new KDBizException("contract " + no + " is cancelled");
        }
        contract.companySigned = true;
        return view(no);
    }

    private static SignRespParam view(String no) {
        SignRespParam resp = new SignRespParam();
        resp.setContractNo(no);
        resp.setSealInfo(new ContractView(SITE + "download/" + no, SITE + "preview/pc/" + no, SITE + "preview/mobile/" + no));
        return resp;
    }

    private static Contract contract(long org, String no) {
        Contract contract = CONTRACTS.get(no);
        if (contract == null || contract.org != org) {
            throw new KDBizException("contract " + no + " not found");
        }
        return contract;
    }

    private static String signer(SignReqParam req) {
        if (req == null) {
            throw new KDBizException("no sign request");
        }
        if (req.getNaturalId() != null && req.getNaturalId() != 0L) {
            return "person " + req.getNaturalId();
        }
        if (req.getCandidateId() != null && req.getCandidateId() != 0L) {
            return "candidate " + req.getCandidateId();
        }
        return "mobile " + req.getMobile();
    }
}
