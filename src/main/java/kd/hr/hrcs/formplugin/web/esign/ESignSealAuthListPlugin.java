/*
 * Filters the list of seal authorizations shown inside a parent view. setFilter reads the current
 * app number, corporate number and e-sign provider from the parent's model. It keeps only rows
 * with authstatus 1 for that provider, limited to the current corporate or else to the corporates
 * linked to the app. The plugin registers itself as the F7 listener of the filter container, but
 * its handler does nothing.
 */
package kd.hr.hrcs.formplugin.web.esign;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.filter.FilterContainer;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.hr.hrcs.bussiness.service.esign.constant.ESignSealAuthEditPage;
import kd.hr.hrcs.bussiness.service.esign.util.ESignCOSealMgrUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 印章跨企业授权列表
 *
 */
public class ESignSealAuthListPlugin extends HRDataBaseList implements BeforeFilterF7SelectListener, ESignSealAuthEditPage {

    private static final Log LOGGER = LogFactory.getLog(ESignSealAuthListPlugin.class);

    @Override
    public void registerListener(final EventObject eventObject) {
        super.registerListener(eventObject);
        final FilterContainer filterContainer = (FilterContainer) this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(final BeforeFilterF7SelectEvent evt) {

    }

    @Override
    public void setFilter(final SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        final List<QFilter> qFilters = setFilterEvent.getQFilters();

        // There must be a parent view whose esignsp is set, because spDyn is used without a null
        // check.
        final IDataModel parentModel = this.getView().getParentView().getModel();
        final String curAppNumber = (String) parentModel.getValue("curappnumber");
        final String curCorpNumber = (String) parentModel.getValue("curcorpnumber");
        final DynamicObject spDyn = (DynamicObject) parentModel.getValue("esignsp");
        final long spId = spDyn.getLong("id");

        qFilters.add(new QFilter("authstatus", "=", "1"));
        qFilters.add(new QFilter("esignsp", "=", spId));
        if (StringUtils.isNotBlank(curCorpNumber)) {
            qFilters.add(new QFilter("authcompany.number", "=", curCorpNumber));
        } else {
            // When no corporate number is given, the corporates are looked up from the provider
            // and the app. If that set is empty, no company filter is added, so every authorized
            // row for the provider is shown.
            final Pair<String, Set<String>> corpNumberPairs = ESignCOSealMgrUtil.getCorporateNumbers(spId, curAppNumber);
            final Set<String> corpNumbers = corpNumberPairs.getRight();
            if (CollectionUtils.isNotEmpty(corpNumbers)) {
                qFilters.add(new QFilter("authcompany.number", "in", corpNumbers));
            }
        }
    }

}
