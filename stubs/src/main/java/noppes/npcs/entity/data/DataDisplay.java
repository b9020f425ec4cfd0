// Stand-in for CustomNPCs: DataDisplay, an NPC's name, title, skin and display model (another
// entity's id, or empty for the NPC's own player model) and its size (5 is normal size).
package noppes.npcs.entity.data;

import net.minecraft.class_2487;

import noppes.npcs.entity.EntityNPCInterface;

public class DataDisplay {
	EntityNPCInterface npc;
	public String name = "Npc";
	public String title = "";
	/** 0 texture, 1 player skin, 2 URL */
	public int skinType;
	public String texture = "minecraft:textures/entity/player/wide/steve.png";
	public String url = "";
	public String glowTexture = "";
	public String cloakTexture = "";
	/** id of the entity whose model is shown (e.g. "customnpcs:customnpcalex"); null for the own model */
	public String model;
	/** 0 shown, 1 hidden, 2 when attacking */
	public int showName;
	private int size = 5;

	public DataDisplay(EntityNPCInterface npc) {
		this.npc = npc;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model == null || model.isBlank() ? null : model;
		npc.textureLocation = null;
	}

	public int getSize() {
		return size;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public void setShowName(int showName) {
		this.showName = showName;
	}

	public void setSkinUrl(String url) {
		this.url = url == null ? "" : url;
		npc.textureLocation = null;
	}

	public void setSkinTexture(String texture) {
		this.texture = texture == null ? "" : texture;
		npc.textureLocation = null;
	}

	public void setOverlayTexture(String texture) {
		this.glowTexture = texture == null ? "" : texture;
		npc.textureGlowLocation = null;
	}

	public void setCapeTexture(String texture) {
		this.cloakTexture = texture == null ? "" : texture;
		npc.textureCloakLocation = null;
	}

	public class_2487 save(class_2487 tag) {
		tag.method_10582("Name", name);
		tag.method_10582("Title", title);
		tag.method_10569("SkinType", skinType);
		tag.method_10582("Texture", texture);
		tag.method_10582("Url", url);
		tag.method_10582("GlowTexture", glowTexture);
		tag.method_10582("CloakTexture", cloakTexture);
		tag.method_10569("ShowName", showName);
		tag.method_10582("Model", model == null ? "" : model);
		tag.method_10569("Size", size);
		return tag;
	}

	public void load(class_2487 tag) {
		name = tag.method_10558("Name");
		title = tag.method_10558("Title");
		skinType = tag.method_10550("SkinType");
		texture = tag.method_10558("Texture");
		url = tag.method_10558("Url");
		glowTexture = tag.method_10558("GlowTexture");
		cloakTexture = tag.method_10558("CloakTexture");
		showName = tag.method_10550("ShowName");
		setModel(tag.method_10558("Model"));
		size = tag.method_10545("Size") ? tag.method_10550("Size") : 5;
	}
}
