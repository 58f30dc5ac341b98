package org.w3._2002._03.xkms_;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The results of a compound request, in the order of its requests.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CompoundResultType", propOrder = {
    "locateResultOrValidateResult"
})
public class CompoundResultType
    extends ResultType
{

    // Each element reads back as its listed class. A bare Result yields a plain ResultType, so
    // test with instanceof before casting.
    @XmlElements({
        @XmlElement(name = "LocateResult", type = LocateResultType.class),
        @XmlElement(name = "ValidateResult", type = ValidateResultType.class),
        @XmlElement(name = "ReissueResult", type = ReissueResultType.class),
        @XmlElement(name = "RecoverResult", type = RecoverResultType.class),
        @XmlElement(name = "RevokeResult", type = RevokeResultType.class),
        @XmlElement(name = "Result", type = ResultType.class)
    })
    protected List<ResultType> locateResultOrValidateResult;

    // Live list, created on first call; an empty list writes no inner result.
    public List<ResultType> getLocateResultOrValidateResult() {
        if (locateResultOrValidateResult == null) {
            locateResultOrValidateResult = new ArrayList<ResultType>();
        }
        return this.locateResultOrValidateResult;
    }

}
