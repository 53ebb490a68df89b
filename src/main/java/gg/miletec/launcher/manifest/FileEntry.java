package gg.miletec.launcher.manifest;

/**
 * GSON model of one entry of the manifest's {@code files} array. {@code targetPath} is relative to
 * the install dir; {@code source} picks which of url / repo+tag+assetName / projectId+fileId is
 * used. A missing source means URL.
 */
public class FileEntry {
    private String targetPath;
    private FileSource source;
    private String url;
    private String repo;
    private String tag;
    private String assetName;
    private Long projectId;
    private Long fileId;
    private long size;
    private String sha1;
    private String sha256;
    private boolean forceUpdate;
    private boolean installOnce;

    public String getTargetPath() { return targetPath; }
    public FileSource getSource() { return source == null ? FileSource.URL : source; }
    public String getUrl() { return url; }
    public String getRepo() { return repo; }
    public String getTag() { return tag; }
    public String getAssetName() { return assetName; }
    public Long getProjectId() { return projectId; }
    public Long getFileId() { return fileId; }
    public long getSize() { return size; }
    public String getSha1() { return sha1; }
    public String getSha256() { return sha256; }
    public boolean isForceUpdate() { return forceUpdate; }
    public boolean isInstallOnce() { return installOnce; }
}
