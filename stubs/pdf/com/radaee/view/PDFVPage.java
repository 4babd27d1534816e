// Stand-in for the Radaee PDF SDK's PDFVPage: the app only passes it through a listener call.
package com.radaee.view;

public class PDFVPage {
}
