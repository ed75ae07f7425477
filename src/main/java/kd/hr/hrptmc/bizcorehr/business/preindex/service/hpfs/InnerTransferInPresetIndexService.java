/*
 * Counts inbound internal transfers: it filters on change category 1050 and reports the inbound
 * tally slot, and the base class nets out paired in/out moves.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

/**
 * 内部调动调入预置指标实现类
 */
public class InnerTransferInPresetIndexService extends AbstractTransferPresetIndexService {
    private static final long CHG_CATEGORY_INNER_TRANSFER = 1050;

    @Override
    protected long getChgCategory() {
        return CHG_CATEGORY_INNER_TRANSFER;
    }

    @Override
    protected int getFlowIndex() {
        return FLOW_INDEX_IN;
    }

    @Override
    protected String getServiceName() {
        return "InnerTransferInPresetIndexService";
    }
}
