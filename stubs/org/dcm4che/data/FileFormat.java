/*
 Stand-in for dcm4che 1.x (org.dcm4che.data.FileFormat), which Maven Central does not serve:
 the file formats that Dataset.readFile takes; only the DICOM Part 10 file is read.
 */
package org.dcm4che.data;

public final class FileFormat
{
    public static final FileFormat DICOM_FILE = new FileFormat();

    private FileFormat() {
    }
}
