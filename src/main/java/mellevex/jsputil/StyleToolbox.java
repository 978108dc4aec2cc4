/*
 * Produces HTML stylesheet links for the user-interface skin and manages which skin is selected.
 * The skin name is stored in the GUI configuration file. getStylePart reads that name and links
 * the part's Default stylesheet, then the skin's copy from the install tree, then its copy from
 * the data tree. getAllSkins lists the skin subdirectories found in both trees.
 */
package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.IMProperties;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class StyleToolbox
{
	private static final String SKINNAME = "SkinName";

	private static String getMainDir()
	{	return IMEnvBase.getEnv("MAIN_HOME") + "/Stylesheets" + DicomSrvToolbox.getProductTypePrefix()+"/";	}
	
	private static String getMainURL()
	{	return "/main/Stylesheets" + DicomSrvToolbox.getProductTypePrefix()+"/";	}

	private static String getDataDir()
	{	return IMEnvBase.getEnv("MAIN_DATA") + "/Stylesheets/";	}
	
	private static String getDataURL()
	{	return "/main/data/Stylesheets/";	}

	public static final String getSkinName(IMSession session)
	{
		return IMEnv.getConfigProperty(IMEnv.GUI_CONF, SKINNAME, null);
	}

	public static final void setSkinName(IMSession session, String skinName)
	{
		// A null or empty name deletes the key, so getSkinName then returns null and pages get
		// only the Default stylesheets.
		if (skinName == null || skinName.length() == 0)
			IMProperties.removeValueFromFile(IMEnv.GUI_CONF, SKINNAME);
		else
			IMProperties.setValueInFile(IMEnv.GUI_CONF, SKINNAME, skinName);
	}
	
	public static final String getStyleFile(String cssFile) {
		// The URL path is also used as a file path below DOCUMENT_ROOT. The file's modification
		// time in milliseconds becomes the ver query value, so the link changes whenever the file
		// is edited.
		File styleFile = new File(IMEnvBase.getEnv("DOCUMENT_ROOT")+cssFile);
		if (styleFile.exists())
			return "<LINK REL=StyleSheet HREF=\""+cssFile+"?ver="+styleFile.lastModified()+"\" TYPE=\"text/css\">";
		else
			return "\n<!--File " + styleFile.getAbsolutePath() + " does not exist, skipping.-->";
	}

	public static final String getStylePart(IMSession session, String stylePart)
	{
		StringBuilder sb = new StringBuilder(getStyleFile(getMainURL() + "Default/" + stylePart + ".css"));

		String skinDir = getSkinName(session);

		// Skin sheets are linked after Default, and the data-tree copy last, so under the cascade
		// their rules win on equal selectors.
		if (skinDir != null) {
			sb.append(getStyleFile(getMainURL() + skinDir + "/" + stylePart + ".css"));
			sb.append(getStyleFile(getDataURL() + skinDir + "/" + stylePart + ".css"));
		}
		return sb.toString();
	}

	public static final String[] getAllSkins()
	{
		// Skin names sorted regardless of case
		SortedSet<String> dirList = new TreeSet<String>(new Comparator<String>() {
			// Because comparison ignores case, the set treats names that differ only in case as
			// one skin, and the removals below match any casing.
			public int compare(String first, String second) {
				return first.compareToIgnoreCase(second);
			}
		});

		// Every skin is a subdirectory
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return new File(dir, name).isDirectory();
			}
		};
		// Get all the skins located in the main directory.
		dirList.addAll(Arrays.asList(new File(getMainDir()).list(filter)));
		// but Default has a special meaning
		dirList.remove("Default");

		// if there are production specific skins - get them too
		if ((new File(getDataDir())).isDirectory())
			dirList.addAll(Arrays.asList(new File(getDataDir()).list(filter)));

		// remove CVS directories
		dirList.remove("CVS");

		return dirList.toArray(new String[0]);
	}
}
