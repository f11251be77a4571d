/*
 * Holds one OPF manifest entry's id, href and media type, tied to its kernel.
 */
package com.veldero.epub;

//opf档案 中manifest节点定义
public final class ManifestItem {
	final EpubKernel kernel;

	public String id;
	
	public String href;
	
	public String mediaType;
	
	
	
	public ManifestItem(EpubKernel kernel){

		this.kernel = kernel;
		
	}
	
}
