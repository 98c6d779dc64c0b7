package com.draterel.core.dialog.view;

import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.Direction;
import com.hypixel.hytale.protocol.Model;
import com.hypixel.hytale.protocol.ModelAttachment;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.protocol.packets.buildertools.BuilderToolPrefabPreview;
import com.hypixel.hytale.protocol.packets.buildertools.ClipboardEntityChange;
import com.hypixel.hytale.server.core.asset.type.model.config.Model.ModelReference;
import com.hypixel.hytale.server.core.cosmetics.CosmeticRegistry;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.cosmetics.PlayerSkinPart;
import com.hypixel.hytale.server.core.cosmetics.PlayerSkinPartTexture;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.draterel.core.citizen.CitizenData;
import com.draterel.core.citizen.CitizenService;
import com.draterel.core.citizen.CitizenSkinManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Builds the 3D dialog stage from a citizen; the NPC viewer's portrait and the skin customizer's
 * stage use the same packets.
 *
 * <p>The model is sent as a {@link BuilderToolPrefabPreview} carrying a single entity change, so no
 * prefab data is involved.
 */
public final class DialogStagePackets {

  /**
   * Every failure is logged at FINE and becomes a null or a skipped send, so a model that fails to
   * build never interrupts the dialog.
   */
  private static final Logger LOGGER = Logger.getLogger("DrateRel Dialogs");

  /** Preview scale sent with the packet, in percent. */
  private static final int PREVIEW_SCALE_PERCENT = 100;
  /** Spin speed sent with the packet. */
  private static final int SPIN_SPEED = 0;

  /** Where the entity is placed in the preview. */
  private static final float CENTER_XZ = 0.999f;
  private static final float CENTER_Y = 0.001f;

  /** Preview scale of the head framing, in percent. */
  private static final int HEAD_SCALE_PERCENT = 260;
  /** How far the model is lowered in the head framing, so the head sits where the body was. */
  private static final float HEAD_DROP = 1.15f;

  /** Starting body yaw of the previewed model: 164 degrees. */
  private static final float BODY_YAW = (float) Math.toRadians(164.0);

  private DialogStagePackets() {
  }

  /**
   * The stage packet for the citizen with this id, or {@code null} when nothing can be shown or the
   * citizen service is unavailable.
   */
  public static BuilderToolPrefabPreview forCitizenId(String citizenId) {
    CitizenService citizens = CitizenService.getInstance();
    if (citizens == null || citizenId == null) {
      return null;
    }
    // An unknown id reaches forCitizen as null, which it answers with null.
    return forCitizen(citizens.getCitizen(citizenId), citizens.getSkinManager());
  }

  /**
   * The stage packet for {@code citizen}, or {@code null} when no model can be built.
   *
   * <p><b>null means "do nothing", not "clear".</b> Use {@link #clear()} to empty the stage.
   */
  public static BuilderToolPrefabPreview forCitizen(CitizenData citizen, CitizenSkinManager skins) {
    if (citizen == null) {
      return null;
    }
    // Any exception while building turns into null, which callers treat as "leave the stage as it
    // is".
    try {
      Model model = null;
      // An entity type is used only for non-player citizens. A player-model citizen ignores it,
      // and a citizen with neither yields null.
      if (!citizen.isPlayerModel && citizen.entityTypeId != null && !citizen.entityTypeId.isBlank()) {
        model = entityModel(citizen.entityTypeId, citizen.attachmentIds);
      } else if (citizen.isPlayerModel) {
        PlayerSkin skin = citizen.customSkin;
        // A custom skin takes precedence over the username lookup.
        if (skin == null && skins != null && citizen.skinUsername != null && !citizen.skinUsername.isBlank()) {
          // Only the cached skin is used; without one, no model is shown.
          skin = skins.getCachedSkin(citizen.skinUsername);
        }
        model = skin != null ? skinnedModel(skin) : null;
      }
      return model != null ? packet(model, false) : null;
    } catch (Exception e) {
      LOGGER.fine("Dialog stage preview failed for " + citizen.id + ": " + e.getMessage());
      return null;
    }
  }

  /**
   * The stage packet for a player skin, framing the whole body or only the head, or {@code null}
   * when no model can be built.
   */
  public static BuilderToolPrefabPreview forSkin(PlayerSkin skin, boolean headFraming) {
    if (skin == null) {
      return null;
    }
    try {
      Model model = skinnedModel(skin);
      return model != null ? packet(model, headFraming) : null;
    } catch (Exception e) {
      LOGGER.fine("Skin stage preview failed: " + e.getMessage());
      return null;
    }
  }

  /** The stage packet for a creature model with its attachments, or {@code null}. */
  public static BuilderToolPrefabPreview forEntityModel(String modelId, Map<String, String> attachmentIds) {
    if (modelId == null || modelId.isBlank()) {
      return null;
    }
    try {
      Model model = entityModel(modelId, attachmentIds);
      return model != null ? packet(model, false) : null;
    } catch (Exception e) {
      LOGGER.fine("Model stage preview failed for " + modelId + ": " + e.getMessage());
      return null;
    }
  }

  /** An empty preview packet that clears the stage. */
  public static BuilderToolPrefabPreview clear() {
    // The packet carries no entity changes, so the stage shows nothing.
    return new BuilderToolPrefabPreview();
  }

  public static void send(PlayerRef playerRef, BuilderToolPrefabPreview packet) {
    // A null packet is dropped without effect, so passing a failed build straight through leaves
    // the stage unchanged.
    if (playerRef == null || packet == null) {
      return;
    }
    try {
      PacketHandler handler = playerRef.getPacketHandler();
      if (handler != null) {
        handler.write(packet);
      }
    } catch (Exception e) {
      LOGGER.fine("Dialog stage packet could not be sent: " + e.getMessage());
    }
  }

  private static BuilderToolPrefabPreview packet(Model model, boolean headFraming) {
    ClipboardEntityChange entity = new ClipboardEntityChange();
    entity.x = CENTER_XZ;
    // Head framing lowers the model by HEAD_DROP and enlarges the preview to 260 percent.
    // Otherwise it stays at 100 percent.
    entity.y = headFraming ? CENTER_Y - HEAD_DROP : CENTER_Y;
    entity.z = CENTER_XZ;
    entity.model = model;
    // Only yaw is set. Pitch and roll stay zero.
    entity.bodyOrientation = new Direction(BODY_YAW, 0f, 0f);

    BuilderToolPrefabPreview packet = new BuilderToolPrefabPreview();
    packet.entityChanges = new ClipboardEntityChange[] {entity};
    packet.spinSpeed = SPIN_SPEED;
    packet.previewScale = headFraming ? HEAD_SCALE_PERCENT : PREVIEW_SCALE_PERCENT;
    return packet;
  }

  /**
   * The packet model for an entity type with its attachments, scaled to fit the stage. The model is
   * built once at scale 1 to measure it, then again at the fitted scale.
   */
  public static Model entityModel(String entityTypeId, Map<String, String> attachmentIds) {
    // The attachments go into a fresh map, with null becoming an empty map, and that same map is
    // used for both builds.
    Map<String, String> attach = attachmentIds != null ? new HashMap<>(attachmentIds) : new HashMap<>();
    // previewScale divides the target size by the measured size, so the measurement must come from
    // a build at scale 1.
    var unit = new ModelReference(entityTypeId, 1f, attach).toModel();
    if (unit == null) {
      return null;
    }
    var model = new ModelReference(entityTypeId, scaleFor(unit), attach).toModel();
    return model != null ? model.toPacket() : null;
  }

  /** Scale for a model measured from {@code unit}'s bounding box; 1.0 size when it has none. */
  private static float scaleFor(com.hypixel.hytale.server.core.asset.type.model.config.Model unit) {
    Box bb = unit.getBoundingBox();
    // Without a bounding box the size counts as 1.0, which gives scale 2.6.
    double size = bb != null ? DialogModel.modelSize(bb.width(), bb.height(), bb.depth()) : 1.0;
    return DialogModel.previewScale(size);
  }

  /** A player-skinned model with its body texture and cosmetic attachments, scaled to fit the stage. */
  public static Model skinnedModel(PlayerSkin playerSkin) {
    // The body texture and the skin tone both come from bodyCharacteristic, so nothing is built
    // without it.
    if (playerSkin.bodyCharacteristic == null) {
      return null;
    }
    CosmeticsModule cosmetics = CosmeticsModule.get();
    if (cosmetics == null) {
      return null;
    }
    CosmeticRegistry reg = cosmetics.getRegistry();
    // Built at scale 1 first to measure it.
    var probe = cosmetics.createModel(playerSkin, 1f);
    if (probe == null) {
      return null;
    }
    var playerModel = cosmetics.createModel(playerSkin, scaleFor(probe));
    if (playerModel == null) {
      return null;
    }

    Model model = new Model(playerModel.toPacket());
    // The id is read as part.tone. Without a tone after the dot, nothing is built.
    String[] bodySplit = playerSkin.bodyCharacteristic.split("\\.", -1);
    PlayerSkinPart bodyCharacteristicPart = reg.getBodyCharacteristics().get(bodySplit[0]);
    String colourVariant = bodySplit.length > 1 ? bodySplit[1] : null;
    if (bodyCharacteristicPart == null || colourVariant == null) {
      return null;
    }
    model.texture = bodyCharacteristicPart.getGreyscaleTexture();
    model.gradientSet = bodyCharacteristicPart.getGradientSet();
    model.gradientId = colourVariant;

    List<ModelAttachment> modelAttachments = new ArrayList<>();
    add(modelAttachments, reg.getUnderwear(), playerSkin.underwear);
    // Face, mouth and ears take the body tone unless their id already names one.
    add(modelAttachments, reg.getFaces(), withTone(playerSkin.face, colourVariant));
    add(modelAttachments, reg.getMouths(), withTone(playerSkin.mouth, colourVariant));
    add(modelAttachments, reg.getEars(), withTone(playerSkin.ears, colourVariant));
    add(modelAttachments, reg.getEyes(), playerSkin.eyes);
    add(modelAttachments, reg.getSkinFeatures(), playerSkin.skinFeature);
    add(modelAttachments, reg.getPants(), playerSkin.pants);
    add(modelAttachments, reg.getOverpants(), playerSkin.overpants);
    add(modelAttachments, reg.getShoes(), playerSkin.shoes);
    add(modelAttachments, reg.getUndertops(), playerSkin.undertop);
    add(modelAttachments, reg.getOvertops(), playerSkin.overtop);
    add(modelAttachments, reg.getGloves(), playerSkin.gloves);
    add(modelAttachments, reg.getCapes(), playerSkin.cape);
    add(modelAttachments, reg.getEyebrows(), playerSkin.eyebrows);
    add(modelAttachments, reg.getHeadAccessories(), playerSkin.headAccessory);
    add(modelAttachments, reg.getFaceAccessories(), playerSkin.faceAccessory);
    add(modelAttachments, reg.getEarAccessories(), playerSkin.earAccessory);
    // The haircut may be swapped or dropped depending on the head accessory.
    add(modelAttachments, reg.getHaircuts(), haircut(reg, playerSkin));
    add(modelAttachments, reg.getFacialHairs(), playerSkin.facialHair);
    model.attachments = modelAttachments.toArray(ModelAttachment[]::new);

    return model;
  }

  private static String withTone(String value, String tone) {
    if (value == null) {
      return null;
    }
    // Example: "Part" with tone "T" becomes "Part.T", while "Part.U" stays as it is.
    return value.contains(".") ? value : value + "." + tone;
  }

  /**
   * When the head is covered: a full-cover accessory removes the haircut, a half-cover gets the
   * generic one.
   */
  private static String haircut(CosmeticRegistry reg, PlayerSkin playerSkin) {
    if (playerSkin.haircut == null || playerSkin.headAccessory == null) {
      return playerSkin.haircut;
    }
    // Only the part key before the first dot is looked up.
    String headKey = playerSkin.headAccessory.split("\\.", -1)[0];
    PlayerSkinPart headAccessory = reg.getHeadAccessories().get(headKey);
    if (headAccessory == null || headAccessory.getHeadAccessoryType() == null) {
      return playerSkin.haircut;
    }
    return switch (headAccessory.getHeadAccessoryType()) {
      // A null haircut makes add() skip it, so a fully covering accessory shows no hair.
      case FullyCovering -> null;
      case HalfCovering -> genericHaircut(reg, playerSkin.haircut);
      default -> playerSkin.haircut;
    };
  }

  private static String genericHaircut(CosmeticRegistry reg, String haircutId) {
    String[] haircutData = haircutId.split("\\.", -1);
    PlayerSkinPart currentHaircut = reg.getHaircuts().get(haircutData[0]);
    // The haircut stays unless its part asks for a generic one and names a hair type.
    if (currentHaircut == null || !currentHaircut.doesRequireGenericHaircut() || currentHaircut.getHairType() == null) {
      return haircutId;
    }
    String genericHaircutName = "Generic" + currentHaircut.getHairType().name();
    PlayerSkinPart generic = reg.getHaircuts().get(genericHaircutName);
    if (generic == null) {
      return haircutId;
    }
    String skinToneKey = haircutData.length > 1 ? haircutData[1] : null;
    Map<String, PlayerSkinPartTexture> textures = generic.getTextures();
    // Any tone fits a generic part that has a gradient set. Otherwise the tone needs a matching
    // texture, or else the first key the texture map yields is used.
    boolean toneFits = skinToneKey != null && (generic.getGradientSet() != null || textures != null && textures.containsKey(skinToneKey));
    if (!toneFits && textures != null && !textures.isEmpty()) {
      skinToneKey = textures.keySet().iterator().next();
    }
    // A bare name with no tone is later skipped by add(), which needs both a part key and a colour
    // key.
    return skinToneKey != null ? genericHaircutName + "." + skinToneKey : genericHaircutName;
  }

  private static void add(List<ModelAttachment> out, Map<String, PlayerSkinPart> registry, String id) {
    if (id == null || id.isBlank() || registry == null) {
      return;
    }
    // Ids are read as part.colour or part.colour.variant.
    String[] split = id.split("\\.", -1);
    PlayerSkinPart part = registry.get(split[0]);
    if (part == null || split.length < 2) {
      return;
    }
    String model = part.getModel();
    String greyscale = part.getGreyscaleTexture();
    Map<String, PlayerSkinPartTexture> textures = part.getTextures();
    // A part with variants needs a variant key. Model and textures then come from the variant,
    // while the gradient set still comes from the part.
    if (part.getVariants() != null && !part.getVariants().isEmpty()) {
      PlayerSkinPart.Variant variant = split.length > 2 ? part.getVariants().get(split[2]) : null;
      if (variant == null) {
        return;
      }
      model = variant.getModel();
      greyscale = variant.getGreyscaleTexture();
      textures = variant.getTextures();
    }
    if (model == null) {
      return;
    }
    // A texture for the colour key wins. Otherwise the part's gradient set tints the greyscale
    // texture, with the colour key as gradient id. With neither, nothing is attached.
    if (textures != null && textures.containsKey(split[1])) {
      out.add(new ModelAttachment(model, textures.get(split[1]).getTexture(), null, null));
    } else if (part.getGradientSet() != null) {
      out.add(new ModelAttachment(model, greyscale, part.getGradientSet(), split[1]));
    }
  }
}
