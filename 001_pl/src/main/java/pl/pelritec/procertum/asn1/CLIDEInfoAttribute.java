/*
 * Wraps a CLIDEInfo's encoding as a single-valued Attribute under CLIDEInfo.objectID.
 */
package pl.pelritec.procertum.asn1;

import iaik.asn1.ASN1Object;
import iaik.asn1.structures.Attribute;

public class CLIDEInfoAttribute extends Attribute
{
	public CLIDEInfoAttribute(CLIDEInfo ci)
	{
		super(CLIDEInfo.objectID, new ASN1Object[]{ci.toASN1Object()});
	}
}
