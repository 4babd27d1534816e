// Stand-in for the Radaee PDF SDK's Document, which no registry serves: only the members that the
// app calls. Opening and decrypting are handed on to Apache PDFBox, so the password check is real.
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import java.io.File;
import java.io.IOException;

public class Document {
    private int mPageCount = 0;

    /**
     * Returns 0 when the file opens with this password (null: none), -1 for a wrong password and
     * -2 for a file that can't be read as a PDF.
     */
    public int Open(String path, String password) {
        try (PDDocument doc = Loader.loadPDF(new File(path), password == null ? "" : password)) {
            mPageCount = doc.getNumberOfPages();
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -2;
        }
    }

    public int GetPageCount() {
        return mPageCount;
    }
}
