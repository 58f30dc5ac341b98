// Stand-in for the crypto library's package-private iaik.cms.b: the attribute set of an AuthenticatedDataOutputStream.
package iaik.cms;

import iaik.asn1.structures.Attribute;

class b extends CMSAttributes {
  b() { }
  b(Attribute[] attributes) { super(attributes); }
}
