package com.googlecode.tesseract.android2;

public interface a_2 {
    void a(int i);
}
