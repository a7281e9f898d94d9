/*
 * Holds one LastVersion entry of the update XML as public String fields. VsXmlParser fills it
 * through the setters, and VsAlertDialog reads VersionID, FileURL and Comment.
 */
package xiao.feng.vcheck;

public class VsXmlItem {   
    /**
     * These two hold the element names VersionID and FileURL; VsXmlParser compares against its own
     * literals.
     */
    public  static String  APKVERSION  = "VersionID";   
    public  static String  ADDRESS     = "FileURL";   	
	
	/**
	 * A field stays null unless its element carries text inside a LastVersion element.
	 */
	public String VersionID;
	public String FileURL;
	public String FileSize;
	public String HashCode;
	public String Compulsory;
	public String Comment;
	
	public String getFileURL() {
		return FileURL;
	}
	public void setFileURL(String fileURL) {
		FileURL = fileURL;
	}
	public String getVersionID() {
		return VersionID;
	}
	public void setVersionID(String versionID) {
		VersionID = versionID;
	}
	public String getFileSize() {
		return FileSize;
	}
	public void setFileSize(String fileSize) {
		FileSize = fileSize;
	}
	public String getHashCode() {
		return HashCode;
	}
	public void setHashCode(String hashCode) {
		HashCode = hashCode;
	}
	public String getCompulsory() {
		return Compulsory;
	}
	public void setCompulsory(String compulsory) {
		Compulsory = compulsory;
	}
	public String getComment() {
		return this.Comment;
	}
	public void setComment(String comment) {
		this.Comment = comment;
	}

}
