package pl.pelritec.socrates.cryptoagent.crypto.agent.register;

import com.google.inject.Singleton;

import java.text.SimpleDateFormat;
import java.util.Date;

import pl.pelritec.socrates.cryptoagent.crypto.agent.base.register.OperationRegister;

/**
 * One mutable status shared across the injector; fields are not synchronized, so concurrent
 * setOperation calls can interleave.
 */
@Singleton
public class OperationRegisterImpl implements OperationRegister {

    /**
     * Example: 14:05:09.042; no date part, so starts on different days format alike.
     */
    private static final String TIME_FORMAT = "HH:mm:ss.SSS";

    private String operationName;
    private Date operationStartDate;

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public Date getOperationStartDate() {
        return operationStartDate;
    }

    @Override
    public String getOperationStartTime() {
        // Throws if no operation is set, because operationStartDate is null after clear or before
        // setOperation.
        return new SimpleDateFormat(TIME_FORMAT).format(operationStartDate);
    }

    @Override
    public boolean isInProgress() {
        // Progress is keyed on the name alone, so setOperation(null) marks it idle while still
        // stamping a start date.
        return null != operationName;
    }

    @Override
    public void setOperation(String operationName) {
        this.operationName = operationName;
        // Every call restamps the date, so setting the same name again restarts the start time.
        this.operationStartDate = new Date();
    }

    @Override
    public void clear() {
        // Both are cleared together, so isInProgress turns false.
        operationName = null;
        operationStartDate = null;
    }

}
