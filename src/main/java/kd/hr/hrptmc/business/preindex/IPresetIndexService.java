package kd.hr.hrptmc.business.preindex;

import java.util.List;

import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;

/**
 * 预置指标计算服务：报表引擎创建服务并调用 calculate，每个值行取一个结果
 */
public interface IPresetIndexService {
    /**
     * @param params 报表引擎传入的行、列、维度、值行与过滤条件
     * @return 与值行一一对应的结果
     */
    List<Object> calculate(PresetIndexBusinessServiceParam params);
}
