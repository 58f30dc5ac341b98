// Stand-in for the crypto library's package-private iaik.cms.b (here named AuthenticatedDataAttributes): the attribute set of an AuthenticatedDataOutputStream.
package iaik.cms;

import iaik.asn1.structures.Attribute;

class AuthenticatedDataAttributes extends CMSAttributes {
  AuthenticatedDataAttributes() { }
  AuthenticatedDataAttributes(Attribute[] attributes) { super(attributes); }
}
