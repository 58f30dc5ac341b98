// Stand-in for the crypto library's package-private iaik.cms.c: the default ContentFactory of ContentInfo.
package iaik.cms;

class c extends ContentFactory {
}
