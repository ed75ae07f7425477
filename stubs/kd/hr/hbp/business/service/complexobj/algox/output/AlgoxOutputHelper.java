/*
 * Stand-in for the HR base platform's distributed-job helper: its session reads a DataSet into a
 * DataSetX, and dataSetOutput turns a DataSetX back into a DataSet.
 */
package kd.hr.hbp.business.service.complexobj.algox.output;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algox.DataSetX;

public class AlgoxOutputHelper {
    private final Session session = new Session();

    /**
     * The job key names the job on the platform; one process runs it here.
     */
    public AlgoxOutputHelper(String jobKey) {
    }

    public Session getSession() {
        return session;
    }

    public DataSet dataSetOutput(DataSetX dataSetX) {
        return new DataSet(dataSetX.getRowMeta(), dataSetX.getRows());
    }

    public static class Session {
        public DataSetX fromInput(DataSetInput input) {
            DataSet dataSet = input.getDataSet();
            RowMeta rowMeta = dataSet.getRowMeta();
            String[] names = rowMeta.getFieldNames();
            List<Object[]> rows = new ArrayList<>();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Object[] values = new Object[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = row.get(names[i]);
                }
                rows.add(values);
            }
            dataSet.close();
            return new DataSetX(rowMeta, rows);
        }
    }
}
