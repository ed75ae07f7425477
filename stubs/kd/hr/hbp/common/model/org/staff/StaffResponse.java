/*
 * Stand-in for the staffing service's answer: success, its data, or the error message.
 */
package kd.hr.hbp.common.model.org.staff;

/**
 * Set once in the constructor, the three values never change after it; toString prints all three,
 * a null one as "null".
 */
public class StaffResponse {
    private final boolean success;
    private final Object data;
    private final String errorMsg;

    public StaffResponse(boolean success, Object data, String errorMsg) {
        this.success = success;
        this.data = data;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public String toString() {
        return "StaffResponse{success=" + success + ", data=" + data + ", errorMsg=" + errorMsg + "}";
    }
}
