// Stand-in for the game's ItemStack: only the members this mod calls, plain state, no game rules.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

// An item, a count, and the components changed from the item's defaults (a value, or Optional.empty() for removed).
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch = new LinkedHashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public static boolean isSameItem(ItemStack first, ItemStack second) {
        return first.is(second.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) {
            return false;
        }
        return first.isEmpty() && second.isEmpty() || first.effectiveComponents().equals(second.effectiveComponents());
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        if (first == second) {
            return true;
        }
        return first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(Item item) {
        return getItem() == item;
    }

    public boolean is(TagKey<Item> tag) {
        return !isEmpty() && getItem().builtInRegistryHolder().is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(this.count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    // Takes up to amount items off this stack into a new stack with the same components.
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    // ---- components ----

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        Optional<?> changed = this.patch.get(type);
        if (changed != null) {
            return (T) changed.orElse(null);
        }
        return (T) this.item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    public <T> T set(DataComponentType<T> type, T value) {
        if (value == null) {
            return remove(type);
        }
        T previous = get(type);
        if (this != EMPTY) {
            if (Objects.equals(value, this.item == null ? null : this.item.components().get(type))) {
                this.patch.remove(type);
            } else {
                this.patch.put(type, Optional.of(value));
            }
        }
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        if (this != EMPTY) {
            if (this.item != null && this.item.components().get(type) != null) {
                this.patch.put(type, Optional.empty());
            } else {
                this.patch.remove(type);
            }
        }
        return previous;
    }

    public DataComponentPatch getComponentsPatch() {
        return isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(this.patch);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void applyComponents(DataComponentPatch components) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : components.entries().entrySet()) {
            if (entry.getValue().isPresent()) {
                set((DataComponentType) entry.getKey(), entry.getValue().get());
            } else {
                remove(entry.getKey());
            }
        }
    }

    // Every component the stack has, defaults included, for comparing stacks.
    private Map<DataComponentType<?>, Object> effectiveComponents() {
        Map<DataComponentType<?>, Object> all = new LinkedHashMap<>();
        if (!isEmpty()) {
            all.putAll(this.item.components().asMap());
            for (Map.Entry<DataComponentType<?>, Optional<?>> entry : this.patch.entrySet()) {
                if (entry.getValue().isPresent()) {
                    all.put(entry.getKey(), entry.getValue().get());
                } else {
                    all.remove(entry.getKey());
                }
            }
        }
        return all;
    }

    // ---- copies ----

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(this.item, count);
        copy.patch.putAll(this.patch);
        return copy;
    }

    // The same changed components on another item.
    public ItemStack transmuteCopy(Item newItem, int count) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(newItem, count);
        copy.applyComponents(getComponentsPatch());
        return copy;
    }

    // ---- damage ----

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        Integer damage = get(DataComponents.DAMAGE);
        return damage == null ? 0 : Math.max(0, Math.min(damage, getMaxDamage()));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public int getMaxDamage() {
        Integer maxDamage = get(DataComponents.MAX_DAMAGE);
        return maxDamage == null ? 0 : maxDamage;
    }

    // Adds wear; a stack worn out completely breaks (shrinks by one). Creative players take no wear.
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike the game, wear here is not lowered by enchantments such as Unbreaking, nothing is
        // notified when the item breaks, and breaking resets the damage to 0, where the game
        // leaves it at the maximum.
        if (!isDamageableItem() || amount <= 0 || entity instanceof Player player && player.isCreative()) {
            return;
        }
        int newDamage = getDamageValue() + amount;
        if (newDamage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(newDamage);
        }
    }

    // ---- enchantments ----

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(getEnchantments());
        mutable.upgrade(enchantment, level);
        set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
    }

    public boolean isEnchantable() {
        return has(DataComponents.ENCHANTABLE) && !isEnchanted();
    }

    public boolean hasFoil() {
        Boolean glintOverride = get(DataComponents.ENCHANTMENT_GLINT_OVERRIDE);
        return glintOverride != null ? glintOverride : !isEmpty() && this.item.isFoil(this);
    }

    // ---- names and tooltips ----

    public Component getHoverName() {
        Component customName = get(DataComponents.CUSTOM_NAME);
        return customName != null ? customName : getItem().getName(this);
    }

    // The hover name as shown in tooltips: custom names in italics.
    public Component getStyledHoverName() {
        // The game also colours the name by the stack's rarity; here only the italic style for
        // custom names is applied.
        MutableComponent name = Component.empty().append(getHoverName());
        return has(DataComponents.CUSTOM_NAME) ? name.withStyle(ChatFormatting.ITALIC) : name;
    }

    public List<Component> getTooltipLines(Item.TooltipContext tooltipContext, Player player, TooltipFlag tooltipFlag) {
        List<Component> lines = new ArrayList<>();
        lines.add(getStyledHoverName());
        // With advanced tooltips the game also adds the item id and durability lines; no such
        // lines are added here.
        addDetailsToTooltip(tooltipContext, TooltipDisplay.DEFAULT, player, tooltipFlag, lines::add);
        return lines;
    }

    // The item's own lines, then enchantments, then the main-hand attribute modifiers.
    public void addDetailsToTooltip(Item.TooltipContext tooltipContext, TooltipDisplay tooltipDisplay, Player player,
            TooltipFlag tooltipFlag, Consumer<Component> tooltipAdder) {
        if (isEmpty()) {
            return;
        }
        this.item.appendHoverText(this, tooltipContext, tooltipDisplay, tooltipAdder, tooltipFlag);
        if (tooltipDisplay.shows(DataComponents.ENCHANTMENTS)) {
            getEnchantments().entrySet().forEach(entry ->
                    tooltipAdder.accept(Enchantment.getFullname(entry.getKey(), entry.getIntValue())));
        }
        // The game also lists other components, such as lore and the unbreakable line, and
        // modifiers for every slot group; here only main-hand modifiers appear, so armor worn in
        // other slots shows none.
        ItemAttributeModifiers modifiers = get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers != null && tooltipDisplay.shows(DataComponents.ATTRIBUTE_MODIFIERS)) {
            List<Component> modifierLines = new ArrayList<>();
            modifiers.forEach(EquipmentSlot.MAINHAND, (attribute, modifier) -> modifierLines.add(modifierLine(attribute, modifier)));
            if (!modifierLines.isEmpty()) {
                tooltipAdder.accept(Component.empty());
                tooltipAdder.accept(Component.translatable("item.modifiers.mainhand").withStyle(ChatFormatting.GRAY));
                modifierLines.forEach(tooltipAdder);
            }
        }
    }

    // Base weapon modifiers are shown as the total a bare player would have (base 1 damage, 4 speed).
    private static Component modifierLine(Holder<Attribute> attribute, AttributeModifier modifier) {
        Component attributeName = Component.translatable(attribute.value().getDescriptionId());
        double amount = modifier.amount();
        // The game adds the viewing player's base attribute values instead of the fixed 1 and 4;
        // for a default player both give the same total, e.g. a damage modifier of 6 shows as 7.
        if (modifier.id().equals(Item.BASE_ATTACK_DAMAGE_ID)) {
            amount += 1.0D;
        } else if (modifier.id().equals(Item.BASE_ATTACK_SPEED_ID)) {
            amount += 4.0D;
        } else {
            // Every operation is shown as a flat amount here; the game shows multiply operations
            // as percentages and scales knockback resistance by ten.
            String key = amount >= 0 ? "attribute.modifier.plus.0" : "attribute.modifier.take.0";
            return Component.translatable(key, formatAmount(Math.abs(amount)), attributeName)
                    .withStyle(amount >= 0 ? ChatFormatting.BLUE : ChatFormatting.RED);
        }
        return Component.literal(" ").append(Component.translatable("attribute.modifier.equals.0", formatAmount(amount), attributeName))
                .withStyle(ChatFormatting.DARK_GREEN);
    }

    private static String formatAmount(double amount) {
        return amount == Math.rint(amount) ? Long.toString((long) amount) : String.valueOf(Math.round(amount * 100.0D) / 100.0D);
    }

    // ---- use and combat ----

    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> consumer) {
        getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).forEach(slot, consumer);
    }

    public ItemUseAnimation getUseAnimation() {
        return getItem().getUseAnimation(this);
    }

    public void inventoryTick(Level level, Entity entity, EquipmentSlot slot) {
        if (!isEmpty() && level instanceof ServerLevel serverLevel) {
            this.item.inventoryTick(this, serverLevel, entity, slot);
        }
    }

    public void hurtEnemy(LivingEntity target, LivingEntity attacker) {
        getItem().hurtEnemy(this, target, attacker);
    }

    public void postHurtEnemy(LivingEntity target, LivingEntity attacker) {
        getItem().postHurtEnemy(this, target, attacker);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
