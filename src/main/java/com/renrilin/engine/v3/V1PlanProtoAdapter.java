/*
 * Converts protobuf plan-administration and restore messages into backup manifest objects: version
 * sets, secure file versions, plan and file id pairs, and file-tree totals. The set builders walk
 * every pair's list of plan files. For each entry, the Version is converted first, and its file
 * type byte is then reused to build the SecureBackupFile. Every method is static, and the logger
 * is the only shared state. Plan and file id pairs can come from a request list, a restore
 * metadata message or a serialized PlanFilePair byte string. The list and byte-string forms return
 * null when nothing usable is found.
 */
package com.renrilin.engine.v3;

import com.renrilin.backup.BackupCiphers;
import com.renrilin.backup.manifest.BlockType;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.SecureBackupFile;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.manifest.VersionSet;
import com.renrilin.crypto.MD5Value;
import com.renrilin.engine.v3.messages.TransportBlockMetadata;
import com.renrilin.io.path.FileId;
import com.renrilin.keys.PlanUid;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.protos.shared.RestoreStructure;
import com.renrilin.protos.shared.authority.PlanAdministrationStructure;
import com.renrilin.transport.FileType;
import com.renrilin.utils.Pair;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class V1PlanProtoAdapter {

    private static final Logger log = LoggerFactory.getLogger(V1PlanProtoAdapter.class);

    /**
     * Adds the secure versions of every plan file in every pair to one set, in list order. An
     * empty list gives an empty set.
     */
    public static SecureFileVersionSet secureFileVersionSetFromProto(
        List<PlanAdministrationStructure.PlanFileVersionPair> planFileVersionPairList) {
        SecureFileVersionSet set = new SecureFileVersionSet();
        for (PlanAdministrationStructure.PlanFileVersionPair pair : planFileVersionPairList) {
            set.addAll(secureFileVersionsFromProto(pair));
        }
        return set;
    }

    /**
     * Same walk as the secure set builder, but keeps only the Version of each plan file and drops
     * its file record.
     */
    public static VersionSet versionSetFromProto(List<PlanAdministrationStructure.PlanFileVersionPair> planFileVersionPairList) {
        VersionSet set = new VersionSet();
        for (PlanAdministrationStructure.PlanFileVersionPair pair : planFileVersionPairList) {
            set.addAll(versionsFromProto(pair));
        }
        return set;
    }

    /**
     * Only the first pair in the list is converted and any later ones are ignored. An empty list
     * returns null rather than an empty Optional, so callers must check for null.
     */
    public static Pair<PlanUid, FileId> requestPlanFilePairFromProtoList(List<PlanAdministrationStructure.PlanFilePair> requestPairs) {
        Pair<PlanUid, FileId> planFileId = null;
        Optional<PlanAdministrationStructure.PlanFilePair> planFilePair = requestPairs.stream().findFirst();
        if (planFilePair.isPresent()) {
            planFileId = BackupV3ProtoAdapter.fromProtoPlanFilePair(planFilePair.get());
        }
        return planFileId;
    }

    /**
     * Unlike the list form, this always builds a pair. The file id bytes are copied out of the
     * ByteString by toByteArray.
     */
    public static Pair<PlanUid, FileId> requestPlanFilePairFromProto(
        RestoreStructure.FileTreeMetadata fileTreeMetadataRequest) {
        PlanUid planUid = PlanUid.of(fileTreeMetadataRequest.getPlanUid());
        FileId clientFileId = new FileId(fileTreeMetadataRequest.getFileId().toByteArray());
        return new Pair<>(planUid, clientFileId);
    }

    /**
     * The counts and size are taken whole from the message, so the result is marked done at once,
     * with nothing left to accumulate.
     */
    public static FileContents fileContentsFromProto(RestoreStructure.FileTreeMetadata fileTreeMetadata) {
        FileId fileId = new FileId(fileTreeMetadata.getFileId().toByteArray());
        FileContents selectionSize = new FileContents(fileId);
        selectionSize.setNumDirectories(fileTreeMetadata.getDirectoryCount());
        selectionSize.setNumFiles(fileTreeMetadata.getFileCount());
        selectionSize.setSize(fileTreeMetadata.getSizeInBytes());
        selectionSize.setDone(true);
        return selectionSize;
    }

    /**
     * Yields one SecureFileVersion per plan file in the pair, in proto order.
     */
    private static List<SecureFileVersion> secureFileVersionsFromProto(PlanAdministrationStructure.PlanFileVersionPair planFileVersionPair) {
        List<SecureFileVersion> secureFileVersions = new ArrayList<>();
        for (PlanAdministrationStructure.PlanFileVersion planFileVersion : planFileVersionPair.getPlanFilesList()) {
            secureFileVersions.add(secureFileVersionFromProto(planFileVersion));
        }
        return secureFileVersions;
    }

    /**
     * Yields one Version per plan file, in proto order; the PlanFile part is not read.
     */
    private static List<Version> versionsFromProto(PlanAdministrationStructure.PlanFileVersionPair planFileVersionPair) {
        List<Version> versions = new ArrayList<>();
        for (PlanAdministrationStructure.PlanFileVersion planFileVersion : planFileVersionPair.getPlanFilesList()) {
            versions.add(versionFromProto(planFileVersion.getVersion()));
        }
        return versions;
    }

    /**
     * The version is converted first because its file type byte supplies the type for the
     * SecureBackupFile; the PlanFile message gives no type of its own. The type goes proto enum,
     * FileType, byte, FileType and back to byte across these calls.
     */
    public static SecureFileVersion secureFileVersionFromProto(PlanAdministrationStructure.PlanFileVersion planFileVersion) {
        Version version = versionFromProto(planFileVersion.getVersion());

        SecureBackupFile secureBackupFile = secureBackupFileFromProto(planFileVersion.getPlanFile(),
            FileType.fromByte(version.getFileType()));

        return new SecureFileVersion(secureBackupFile, version);
    }

    public static SecureBackupFile secureBackupFileFromProto(PlanAdministrationStructure.PlanFile planFile, FileType fileType) {
        FileId fileId = new FileId(planFile.getFileId().toByteArray());
        FileId parentFileId = new FileId(planFile.getParentFileId().toByteArray());

        // The int cipher code is cast to a byte before lookup, so only its low 8 bits count; for
        // example 0x101 is looked up as 0x01.
        BackupCiphers.CipherCode encPathType = BackupCiphers.CipherCode.fromCode((byte) planFile.getEncryptionCipherCode());
        byte[] encPath = planFile.getEncryptedFilePath().toByteArray();
        SecureBackupFile secureBackupFile =
            new SecureBackupFile(fileId, parentFileId, FileType.toByte(fileType), encPathType, encPath);
        // The plan uid is set after construction because the constructor takes no plan uid.
        secureBackupFile.setPlanUid(PlanUid.of(planFile.getPlanUid()));

        return secureBackupFile;
    }

    public static Version versionFromProto(PlanAdministrationStructure.Version version) {
        long versionTs = version.getVersionTimestamp();
        long sourceLastModified = version.getSourceLastModified();
        long sourceLength = version.getSourceLength();
        // Wraps the raw checksum bytes from the proto as given; their length is not checked here.
        MD5Value sourceChecksum = new MD5Value(version.getSourceChecksumMd5().toByteArray());
        FileType fileType = FileType.fromProto(version.getFileType());
        return new Version(versionTs, sourceLastModified, sourceLength, sourceChecksum, FileType.toByte(fileType));
    }

    /**
     * The batch id is a serialized PlanFilePair. A parse failure is logged at warn level with the
     * raw bytes, and null is returned instead of the exception being thrown.
     */
    public static Pair<PlanUid, FileId> batchFileIdFromProto(ByteString batchFileId) {
        Pair<PlanUid, FileId> pair = null;
        try {
            PlanAdministrationStructure.PlanFilePair planFilePair = PlanAdministrationStructure.PlanFilePair.parseFrom(batchFileId);
            pair = BackupV3ProtoAdapter.fromProtoPlanFilePair(planFilePair);
        } catch (InvalidProtocolBufferException e) {
            log.warn("Problem in batchFileIdFromProto! {}", batchFileId, e);
        }

        return pair;
    }

    /**
     * Builds one block type byte from the compression code's byte and the cipher code, combined by
     * BlockType.setCipherCode.
     */
    public static byte getBlockType(TransportBlockMetadata tbm) {
        return BlockType.setCipherCode(tbm.getCompressionCode().getByteCode(), tbm.getCipherCode());
    }
}
