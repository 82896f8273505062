/*
 * Base for parsers that read a stream into a storage system on their own thread. Call initialize
 * before start: run wraps the stored stream in a buffered reader and hands it to the subclass's
 * parseBuffer, ignoring its int result.
 */
package com.ibm.rdm.sspt.storage.iSCSIInterface;

import com.ibm.rdm.sspt.storage.StorageSystem;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public abstract class AbstractParser extends Thread {
    private InputStream input;

    /**
     * Package-private so subclasses in this package can fill it.
     */
    StorageSystem myStorage;

    public abstract int parseBuffer(BufferedReader input);

    public AbstractParser() {
        clearFields();
    }

    private final void clearFields() {
        input = null;
        myStorage = null;
    }

    public void initialize(InputStream input, StorageSystem myStorage) {
        this.input = input;
        this.myStorage = myStorage;
    }

    public void run() {
        InputStreamReader sysRead = new InputStreamReader(input);
        BufferedReader readBuf = new BufferedReader(sysRead);
        this.parseBuffer(readBuf);
    }

}
