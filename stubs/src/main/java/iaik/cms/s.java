// Stand-in for the crypto library's package-private iaik.cms.s: SignedDataStream's view as content source of its signers.
package iaik.cms;

interface s extends SignedDataContent {
}
