// Stand-in for the crypto library's package-private iaik.cms.w: content sink of a detached AuthenticatedData stream.
package iaik.cms;

class w extends ContentOutputStream {
}
