// Stand-in for the crypto library's package-private iaik.cms.w (here named DetachedContentOutputStream): content sink of a detached AuthenticatedData stream.
package iaik.cms;

class DetachedContentOutputStream extends ContentOutputStream {
}
