package sequences;

/**
 * Stand-in for the package-private multifile part of Kotlin's SequencesKt that SequenceOps
 * extends; no member of it is called.
 */
class SequenceOpsBase {
}
