package pl.pelritec.socrates.cryptoagent.crypto.agent.base.register;

import java.util.Date;

/**
 * Rejestr trwającej operacji
 */
public interface OperationRegister {

    String getOperationName();

    Date getOperationStartDate();

    String getOperationStartTime();

    boolean isInProgress();

    void setOperation(String operationName);

    void clear();
}
