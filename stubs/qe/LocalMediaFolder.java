package qe;

/**
 * Stand-in for the media picker's album (PictureSelector's LocalMediaFolder): a bucket id
 * (-1 = all media), a name and a media count.
 */
public class LocalMediaFolder {
    private long bucketId;
    private String folderName;
    private int folderTotalNum;

    public long getBucketId() {
        return bucketId;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public int getFolderTotalNum() {
        return folderTotalNum;
    }

    public void setFolderTotalNum(int folderTotalNum) {
        this.folderTotalNum = folderTotalNum;
    }
}
