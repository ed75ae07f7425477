/*
 * Counts inbound cross-organization transfers: it filters on change category 1060 and reports the
 * inbound tally slot, and the base class nets out paired in/out moves.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

/**
 * 跨组织调动调入预置指标
 */
public class CrossTransferInPresetIndexService extends AbstractTransferPresetIndexService {
    private static final long CHG_CATEGORY_CROSS_TRANSFER = 1060;

    @Override
    protected long getChgCategory() {
        return CHG_CATEGORY_CROSS_TRANSFER;
    }

    @Override
    protected int getFlowIndex() {
        return FLOW_INDEX_IN;
    }

    @Override
    protected String getServiceName() {
        return "CrossTransferInPresetIndexService";
    }
}
