package fun.syrarel.argonmod.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Выставляет максимальное здоровье ровно в {@code target} с учётом чужих модификаторов.
 *  Модификатор атрибута транзиентный. Подбор итеративный: чужие модификаторы
 *  делают прямой подсчёт неточным. */
public final class EventHealth {

    private static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("argonmod", "event_health");

    private EventHealth() {}

    public static void apply(ServerPlayer p, double target) {
        // A non-positive target does nothing and also leaves any existing modifier in place.
        if (target <= 0) return;
        AttributeInstance inst = p.getAttribute(Attributes.MAX_HEALTH);
        if (inst == null) return;
        // Our modifier is removed first so that getValue() reflects only the other modifiers.
        inst.removeModifier(ID);
        // Начальная прибавка — разница до цели без нашего модификатора.
        double without = inst.getValue();
        double amount = target - without;
        // Each round adds the remaining error divided by how much the value moves per unit of
        // amount. Example: base 20, another modifier ×1.5 on the total, target 40. The amount 10
        // gives 45, a slope of 1.5, so the amount becomes 10 - 5 / 1.5 = 6.67, giving 40. A
        // clamped value (slope 0) falls back to adding the error itself.
        for (int i = 0; i < 4; i++) {
            inst.removeModifier(ID);
            inst.addTransientModifier(new AttributeModifier(ID, amount, AttributeModifier.Operation.ADD_VALUE));
            double diff = target - inst.getValue();
            if (Math.abs(diff) < 0.01) break;
            double slope = (inst.getValue() - without) / amount;
            amount += slope > 0 ? diff / slope : diff;
        }
        p.setHealth(p.getMaxHealth()); // заполняем здоровье до нового максимума
    }

    public static void clear(ServerPlayer p) {
        AttributeInstance inst = p.getAttribute(Attributes.MAX_HEALTH);
        // Снимаем только если наш модификатор установлен.
        if (inst != null && inst.getModifier(ID) != null) {
            inst.removeModifier(ID);
            // When the maximum drops, health above it is clamped down.
            if (p.getHealth() > p.getMaxHealth()) p.setHealth(p.getMaxHealth());
        }
    }
}
