/*
 * Empty final class with no members or behaviour.
 */
package com.dratalor.kyc;

public final class KycApplication_ComponentTreeDeps {
}
