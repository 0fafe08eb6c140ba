/*
 * Holds one wizard entry: name, description, programming file, directory and details, plus
 * fixed-capacity arrays of system configurations, include files and categories. Each add method
 * appends to its array and bumps a count, returning false once the array is full. Searches look
 * only at slots below the matching count.
 */
package monitor.ui;

public class WizardConfiguration {

    private String name;
    private String description;
    private String programmingFile;
    private String directory;        
    private int numOfSysConfigs;
    private int numOfIncludeFiles;
    private SystemConfigurationFiles[] sysFiles;
    private String[] includeFiles;
    private String details;
    private String[] category;
    /**
     * Number of filled slots in category; unlike the other counts it is package-visible.
     */
    int numOfCategories;
    
    /**
     * Capacities of the three arrays; adds beyond them are refused, never grown.
     */
    static final int MAX_NUM_OF_SYS_FILES=20;
    static final int MAX_INCLUDE_FILES = 10;
    static final int MAX_CATEGORIES = 20;

    
    public WizardConfiguration() {
    	name=null;
    	description=null;
    	programmingFile=null;
    	directory=null;
    	details=null;
    	
    	numOfSysConfigs=0;
    	sysFiles=new SystemConfigurationFiles[MAX_NUM_OF_SYS_FILES];
    	category=new String[MAX_CATEGORIES];
    	   	
    	includeFiles=new String[MAX_INCLUDE_FILES];
    	numOfIncludeFiles=0;
    	
    	numOfCategories=0;
    }
    
        
    public void setName(String name) {
    	this.name=name;
    }
    
    public String getName() {
    	return name;
    }
    
    public void setDescription(String description) {
    	this.description=description;
    }
    
    public String getDescription() {
    	return this.description;
    }
    
    public void setProgrammingFile(String programmingFile) {
    	this.programmingFile=programmingFile;
    }
    
    public String getProgrammingFile() {
    	return this.programmingFile;
    }
    
    public void setDirectory(String directory) {
    	this.directory=directory;
    }
    
    public String getDirectory() {
    	return this.directory;
    }
    
    /**
     * Appends at index numOfIncludeFiles; the eleventh call and later ones return false and store
     * nothing.
     */
    public boolean addIncludeFile(String includeFile) {
    	boolean result=false;
    	if(numOfIncludeFiles<MAX_INCLUDE_FILES) {
    		this.includeFiles[numOfIncludeFiles]=includeFile;
    		numOfIncludeFiles++;
    		result=true;
    	}    	
    	
    	return result;
    }
    
    /**
     * Returns the backing array itself, always 10 long, with null in every slot past the added
     * count.
     */
    public String[] getIncludeFiles() {
    	return this.includeFiles;
    }
    
    
    /**
     * The configuration object is built first but stored only while fewer than 20 exist; otherwise
     * it is dropped and false is returned.
     */
    public boolean addSysConfig(String configName, String progFile, String configFile, String documentation) {
    	boolean result=false;
    	SystemConfigurationFiles newConfig=new SystemConfigurationFiles();
    	newConfig.setConfigurationFile(configFile);
    	newConfig.setProgrammingFile(progFile);
    	newConfig.setName(configName);
    	newConfig.setDocumentation(documentation);
    	if(this.numOfSysConfigs < MAX_NUM_OF_SYS_FILES) {
    		this.sysFiles[numOfSysConfigs]=newConfig;
    		this.numOfSysConfigs++;
    		result=true;
    	}
    	return result;
    }

    public boolean addCategory(String cat) {
    	boolean result=false;
    	
    	if(this.numOfCategories<MAX_CATEGORIES) {
    		category[numOfCategories]=cat;
    		numOfCategories++;
    		result=true;
    	}
    	    
    	return result;
    }
    
    /**
     * First category added, or null when none has been added.
     */
    public String getCategory() {
    	return this.category[0];
    }
       
    /**
     * Compares the argument with each stored configuration's name and returns the first match in
     * insertion order, or null; a stored configuration with a null name makes this throw
     * NullPointerException.
     */
    public SystemConfigurationFiles programmingFileExists(String file) {
    	SystemConfigurationFiles result=null;
    	boolean done=false;
    	
    	for(int i=0; i<this.numOfSysConfigs && !done; i++) {
    		if((this.sysFiles[i].getName()).equals(file)) {
    			result=sysFiles[i];
    			done=true;
    		}
    	}
    	    	
    	return result;
    }
    
    /**
     * Reads the raw array without checking the count, so an index at or past the count gives null
     * and an index of 20 or more throws ArrayIndexOutOfBoundsException.
     */
    SystemConfigurationFiles getSystemConfigurationFiles(int index) {
    	return this.sysFiles[index];
    }
    
    /**
     * Returns null for any index at or beyond the number of categories added.
     */
    public String getCategory(int index) {
    	String result=null;
    	if(index<this.numOfCategories) {
    		result=category[index];
    	}
    	
    	return result;
    }
    
    public void setDetails(String details) {
    	this.details=details;
    }
    
    public String getDetails() {
    	return this.details;
    }
    
    /**
     * "ALL" matches every entry; otherwise this is an exact, case-sensitive comparison against the
     * added categories, and a null argument throws.
     */
    public boolean hasCategory(String cat) {
    	boolean result = false;
    	
    	if(cat.equals("ALL")) {
    		result=true;
    	}
    	
      for (int i = 0; !result && (i < this.numOfCategories); i++) {
        if (this.category[i].equals(cat)) {
    		result = true;
    	}
      }
    	
    	return result;
    }
    
    public String toString() {
    	return this.name;
    }
    
}
