/*
 * Key algorithms a generate-key request may name; each constant's name is passed to
 * KeyPairGenerator.
 */
package pl.pelritec.socrates.cryptoagent.command.generate.key.base;

public enum SupportedAlgorithm {
    RSA, EC
}
