package com.welriro.nativeapp

/**
 * conflicts names the records, settings and workspaces both sides changed; the message lists the
 * first 20.
 */
class NativeSyncConflict(val conflicts: List<String>) :
    IllegalStateException("Sync needs reconciliation: " + conflicts.take(20).joinToString("; "))
