package com.belretec.iscl;

/**
 * The common API of the skinned components: a skin manager that loads the images, and the name of
 * the skin whose images the component draws.
 */
public interface Skinnable {

	public void setSkinManager(SkinManager manager);

	public SkinManager getSkinManager();

	public void setSkin(String skin);

	public String getSkin();

}
