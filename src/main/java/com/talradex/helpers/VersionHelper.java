package com.talradex.helpers;

public class VersionHelper {
    
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Prints a fixed line and ignores every command line argument.
        System.out.println("Hello World!");
    }
    
}
