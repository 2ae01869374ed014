/*
 * Builds vCard 3.0 text line by line. The constructor writes the BEGIN and VERSION lines, each
 * append method adds one property line ending in CRLF, and toString closes the card with
 * END:VCARD.
 */
package com.dravitra.android.logic.vcard;

public class VcardWriter {
    private final StringBuilder mResult;

    public VcardWriter() {
        mResult = new StringBuilder();
        appendLine("BEGIN:VCARD");
        appendLine("VERSION:3.0");
    }

    public void appendName(String pName) {
        // A null name writes neither FN nor N. When a name is present, both lines get the same
        // full value.
        if (pName != null) {
            appendLine("FN:", pName);
            appendLine("N:", pName);
        }
    }

    public void appendPhone(String pPhone, String pType) {
        appendLine("TEL;TYPE=", pType, ":", pPhone);
    }

    public void appendEmail(String pEmail, String pType) {
        appendLine("EMAIL;TYPE=", pType, ":", pEmail);
    }
    
    public void appendAddress(String pAddress, String pType) {
        appendLine("ADR;TYPE=", pType, ":", pAddress);
    }

    public void appendOrganisation(String pName) {
        appendLine("ORG:", pName);
    }
    
    public void appendTitle(String pTitle) {
        appendLine("TITLE:", pTitle);
    }
    
    @Override
    public String toString() {
        // END:VCARD is added to the returned string, not to the builder, so toString can be called
        // more than once without repeating it. The last line has no trailing CRLF.
        return mResult.toString() + "END:VCARD";
    }
    
    private void appendLine(String... strings) {
        for (String s : strings) {
            mResult.append(s);
        }
        mResult.append("\r\n");
    }
}
