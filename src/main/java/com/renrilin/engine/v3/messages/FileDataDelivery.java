package com.renrilin.engine.v3.messages;

import java.util.List;

/**
 * A batch of file data items sent to a destination in one message.
 */
public class FileDataDelivery {

    private final List<FileDataItem> fileDataItems;

    public FileDataDelivery(List<FileDataItem> fileDataItems) {
        this.fileDataItems = fileDataItems;
    }

    public List<FileDataItem> getFileDataItems() {
        return fileDataItems;
    }
}
