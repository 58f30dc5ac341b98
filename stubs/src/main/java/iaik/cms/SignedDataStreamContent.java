// Stand-in for the crypto library's package-private iaik.cms.s (here named SignedDataStreamContent): SignedDataStream's view as content source of its signers.
package iaik.cms;

interface SignedDataStreamContent extends SignedDataContent {
}
