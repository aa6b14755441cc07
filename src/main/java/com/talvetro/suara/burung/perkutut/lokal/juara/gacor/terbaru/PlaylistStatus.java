/*
 * Every state the playlist manager reports for its load, expand and save jobs, including cancelled
 * and error outcomes.
 */
package com.talvetro.suara.burung.perkutut.lokal.juara.gacor.terbaru;

/**
 * Status of the playlist manager's last job, kept in shared preferences by its name.
 */
enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
