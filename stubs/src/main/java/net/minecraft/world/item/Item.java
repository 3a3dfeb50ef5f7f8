// Stand-in for the game's Item: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantable;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.enchantment.Repairable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// An item kind: its default components (from Properties), its registry id, and overridable behaviour hooks.
public class Item {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.fromNamespaceAndPath("minecraft", "base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.fromNamespaceAndPath("minecraft", "base_attack_speed");

    private final DataComponentMap components;
    private final ResourceKey<Item> id;
    private final EquipmentSlot equipmentSlot;

    public Item(Properties properties) {
        this.components = DataComponentMap.of(properties.components);
        // A null id is allowed here and getDescriptionId falls back to the registry; the game's
        // Item constructor throws when the properties carry no id.
        this.id = properties.id;
        this.equipmentSlot = properties.equipmentSlot;
    }

    public static int getId(Item item) {
        return item == null ? 0 : BuiltInRegistries.ITEM.getId(item);
    }

    public DataComponentMap components() {
        return this.components;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return BuiltInRegistries.ITEM.wrapAsHolder(this);
    }

    // "item.<namespace>.<path>" from the id given in the properties, else from the registry.
    public String getDescriptionId() {
        Identifier key = this.id != null ? this.id.identifier() : BuiltInRegistries.ITEM.getKey(this);
        return key == null ? "item.unregistered" : "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    public Component getName(ItemStack stack) {
        return stack.getOrDefault(DataComponents.ITEM_NAME, getName());
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public void appendHoverText(ItemStack stack, TooltipContext tooltipContext, TooltipDisplay tooltipDisplay,
            Consumer<Component> tooltipAdder, TooltipFlag tooltipFlag) {
    }

    /**
     * Fixed here; the game takes the mining speed from the stack's tool component.
     */
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        return 1.0F;
    }

    /**
     * Fixed here; the game asks the stack's tool component.
     */
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return false;
    }

    public float getAttackDamageBonus(Entity target, float damage, DamageSource damageSource) {
        return 0.0F;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
    }

    // Using the item on a block; plain items do nothing.
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    /**
     * Fixed here; the game takes the animation from a consumable component when the stack has one.
     */
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    /**
     * Fixed here; the game uses a consumable component's consume time when the stack has one.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int remainingUseDuration) {
        return false;
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    // Weapons (items with attack modifiers) wear by one point per hit.
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (stack.has(DataComponents.ATTRIBUTE_MODIFIERS) && stack.isDamageableItem()) {
            stack.hurtAndBreak(1, attacker, EquipmentSlot.MAINHAND);
        }
    }

    @Override
    public String toString() {
        Identifier key = BuiltInRegistries.ITEM.getKey(this);
        return key != null ? key.toString() : (this.id != null ? this.id.identifier().toString() : super.toString());
    }

    // What a tooltip is built for; this stand-in carries nothing beyond the empty context.
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {
        };
    }

    // Builder of an item's default components, stack size and id.
    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private ResourceKey<Item> id;
        private EquipmentSlot equipmentSlot;

        public Properties() {
            // The game's defaults also include empty attribute modifiers, lore and a common
            // rarity, so has(ATTRIBUTE_MODIFIERS) is true there even for plain items.
            this.components.put(DataComponents.MAX_STACK_SIZE, 64);
            this.components.put(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            this.components.put(DataComponents.REPAIR_COST, 0);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) {
                this.components.remove(type);
            } else {
                this.components.put(type, value);
            }
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            return component(DataComponents.MAX_STACK_SIZE, maxStackSize);
        }

        public Properties durability(int maxDamage) {
            stacksTo(1);
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.DAMAGE, 0);
            return this;
        }

        public Properties enchantable(int value) {
            return component(DataComponents.ENCHANTABLE, new Enchantable(value));
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        // Repaired in an anvil by the items of the tag.
        public Properties repairable(TagKey<Item> repairItems) {
            return component(DataComponents.REPAIRABLE, new Repairable(BuiltInRegistries.ITEM.getOrThrow(repairItems)));
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        // Tool tier durability and enchantability, plus main-hand attack damage and speed modifiers.
        private Properties weapon(ToolMaterial material, float attackDamage, float attackSpeed) {
            // The game's sword and axe properties also add tool and weapon components; here only
            // durability, enchantability, repair items and attack modifiers are set.
            durability(material.durability());
            enchantable(material.enchantmentValue());
            repairable(material.repairItems());
            return attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                            attackDamage + material.attackDamageBonus(), AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
                            attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND)
                    .build());
        }

        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            return weapon(material, attackDamage, attackSpeed);
        }

        public Properties axe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return weapon(material, attackDamage, attackSpeed);
        }

        // Vanilla spears here are plain melee weapons of their tier (no charge attack).
        public Properties spear(ToolMaterial material) {
            return weapon(material, 1.0F, -2.9F);
        }

        // Main-hand damage and speed modifiers without a tool tier (trident, mace).
        public Properties weaponStats(float attackDamage, float attackSpeed) {
            return attributes(ItemAttributeModifiers.builder()
                    .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(BASE_ATTACK_DAMAGE_ID,
                            attackDamage, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND)
                    .add(Attributes.ATTACK_SPEED, new AttributeModifier(BASE_ATTACK_SPEED_ID,
                            attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlot.MAINHAND)
                    .build());
        }

        // An armor piece: worn in slot, with armor, toughness and knockback resistance modifiers.
        public Properties armor(EquipmentSlot slot, int durability, int armor, float toughness, float knockbackResistance,
                int enchantability, String material) {
            durability(durability);
            enchantable(enchantability);
            repairable(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("minecraft", "repairs_" + material + "_armor")));
            // Kept in a field here; the game puts the slot in an equippable component and names
            // the modifier after the armor type, such as chestplate, not after the slot.
            this.equipmentSlot = slot;
            Identifier id = Identifier.fromNamespaceAndPath("minecraft", "armor." + slot.name().toLowerCase(java.util.Locale.ROOT));
            ItemAttributeModifiers.Builder builder = ItemAttributeModifiers.builder()
                    .add(Attributes.ARMOR, new AttributeModifier(id, armor, AttributeModifier.Operation.ADD_VALUE), slot)
                    .add(Attributes.ARMOR_TOUGHNESS, new AttributeModifier(id, toughness, AttributeModifier.Operation.ADD_VALUE), slot);
            if (knockbackResistance > 0.0F) {
                builder.add(Attributes.KNOCKBACK_RESISTANCE, new AttributeModifier(id, knockbackResistance, AttributeModifier.Operation.ADD_VALUE), slot);
            }
            return attributes(builder.build());
        }
    }
}
