/*
 * JAXB binding for the XKMS StatusRequestType. It adds no fields and takes all of its content from
 * PendingRequestType.
 */
package org.w3._2002._03.xkms_;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatusRequestType")
public class StatusRequestType
    extends PendingRequestType
{


}
