/*
 * Reads packed resources from a folder named after the given path. loadIndex reads that folder's
 * res.txt list of file names, after which readNextItem returns the listed files' bytes one per
 * call in list order, while readItem fetches one entry by index. Callers load an index, read items
 * and then call release; getItemCount reads the entries, so it only works before release.
 */
package unnamed;

import java.io.DataInputStream;

public final class ResourcePack {
	
    /**
     * Position of the entry readNextItem reads next; loadIndex resets it to 0.
     */
    public int itemIndex;
    public String[] entries;
    public DataInputStream stream;
    public String baseName;
    public String basePath;

	public final void loadIndex(String name) {
        int lineCount = 0;
        itemIndex = 0;

        // For "/res.pak" this sets basePath to "/" and baseName to "res", so the list comes from
        // "/res/res.txt".
        parsePath(name);
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(this.basePath + this.baseName + "/res.txt"));
            try {
                // Reads until readByte throws at end of stream, counting newline bytes; a last
                // line with no trailing newline is not counted.
                while (true)
                	if (stream.readByte() == '\n')
                		lineCount++;
            }
            catch (Exception e) {
            	stream.close();
            }
        }
        catch (Exception e)
        {
            System.out.println(e.toString());
        }
        
        entries = new String[lineCount];
        
        try
        {
            stream = new DataInputStream(this.getClass().getResourceAsStream(this.basePath + this.baseName + "/res.txt"));
            for (int i = 0; i < lineCount; i++)
            {
            	entries[i] = "";
                do
                {
                	entries[i] = entries[i] + (char) stream.readByte();
                }
                while (entries[i].charAt(entries[i].length() - 1) != '\n');
                // Drops the newline and the byte before it, so each line is expected to end in
                // "\r\n".
                entries[i] = entries[i].substring(0, entries[i].length() - 2);
            }
            stream.close();
          }
        catch (Exception e) {
        }
        stream = null;
    }

    public final void release() {
    	entries = null;
    }

    public final byte[] readNextItem() {
    	int byteCount = 0;
        // Reading past this 20000-byte buffer throws just like end of stream does, so at most
        // 20000 bytes of an item are kept.
        byte[] data = new byte[20000];
        
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(this.basePath + this.baseName + "/" + this.entries[this.itemIndex]));
            try {
                while (true) {
                    data[byteCount] = stream.readByte();
                    byteCount++;
                }
            }
            catch (Exception e) {
                byte[] trimmedData = new byte[byteCount];
                System.arraycopy(data, 0, trimmedData, 0, trimmedData.length);
                data = trimmedData;
                stream.close();
            }
        }
        catch (Exception e) {
        }
        stream = null;
        // Advances even when the read fails, so later items keep their positions.
        itemIndex += 1;
        return data;
    }

	public final byte[] readItem(int index, String path, byte maxSize) {
		byte[] data = null;
		// Reloads the index on every call, which also resets itemIndex.
		loadIndex(path);
		int size = 0;
        try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(this.basePath + this.baseName + "/" + this.entries[index]));
            try {
                // This first pass only counts bytes so the second can fill an exact-size array
                // with readFully.
                while (true) {
                    stream.readByte();
                    size++;
                }
            }
            catch (Exception e) {
                stream.close();
            }
        }
        catch (Exception e) {
        }
        
        data = new byte[size];
        try
        {
            stream = new DataInputStream(this.getClass().getResourceAsStream(this.basePath + this.baseName + "/" + this.entries[index]));
            stream.readFully(data);
            stream.close();
          }
        catch (Exception e) {
            System.out.println(e + " at getItem()");
        }
        stream = null;
    
        return data;
    }

	private void parsePath(String path) {
        this.baseName = path;
        int i = 0;
        this.basePath = "/";
        // Without a slash, basePath stays "/"; any extension after the last dot is removed, so
        // "/midi" gives baseName "midi".
        if ((i = this.baseName.lastIndexOf('/')) >= 0) {
            this.basePath = this.baseName.substring(0, i + 1);
            this.baseName = this.baseName.substring(i + 1);
        }
        if ((i = this.baseName.lastIndexOf('.')) >= 0) {
            this.baseName = this.baseName.substring(0, i);
        }
    }

    public final int getItemCount() {
        return entries.length;
    }
}
