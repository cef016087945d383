// Stand-in for the vendor's legacy authority message, written from its callers: a plain serializable data class.
package com.ixlatra.common.cpc.message;

import com.renrilin.protos.shared.connect.HandshakeMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An upgrade the authority offers: its version, where to download it and the MD5 of the file.
 */
public class PatchFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long version;
    private final String url;
    private final byte[] md5Bytes;
    private final boolean required;

    public PatchFile(long version, String url, byte[] md5Bytes, boolean required) {
        this.version = version;
        this.url = url;
        this.md5Bytes = md5Bytes;
        this.required = required;
    }

    public static List<PatchFile> fromProtobuf(List<HandshakeMessage.PatchFile> protos) {
        final List<PatchFile> out = new ArrayList<>();
        for (HandshakeMessage.PatchFile p : protos) {
            out.add(new PatchFile(p.getVersion(), p.getUrl(), p.getMd5().toByteArray(), false));
        }
        return out;
    }

    public long getVersion() {
        return version;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getMd5Bytes() {
        return md5Bytes;
    }

    @Override
    public String toString() {
        return "PatchFile[version=" + version + ", url=" + url + ", required=" + required + "]";
    }
}
