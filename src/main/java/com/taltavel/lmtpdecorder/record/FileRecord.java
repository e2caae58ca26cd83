package com.taltavel.lmtpdecorder.record;

/**
 * FHR and sound record file of the decoder; LMTPDecoder keeps a field of this type but records
 * through FileRecord16.
 */
public class FileRecord {
}
