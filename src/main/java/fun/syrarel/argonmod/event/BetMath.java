package fun.syrarel.argonmod.event;

/**
 * Чистая математика ставок — без MC/NeoForge-зависимостей. Все суммы целые.
 *
 * <p>Коэффициент уже учитывает комиссию: банк (свои + чужие ставки) делится между
 * победившей стороной, а комиссия идёт «в стол» и не возвращается сторонам.
 */
public final class BetMath {

    private BetMath() {}

    /** Нормализует процент комиссии в [0..50]. */
    private static int fee(int percent) {
        // Clamps out-of-range settings: -5 becomes 0 and 70 becomes 50, so winners always share at
        // least half of the pool.
        return Math.max(0, Math.min(50, percent));
    }

    /**
     * Коэффициент ставки на выбранную сторону.
     *
     * @param poolTeam  банк, поставленный на эту сторону
     * @param poolOther банк, поставленный на вторую сторону
     * @param feePercent комиссия, процент [0..50]
     * @return итоговый коэффициент ≥ 1.0; 0.0, если ставки на выбранную сторону ещё нет
     */
    public static double coefficient(long poolTeam, long poolOther, int feePercent) {
        // 0.0 marks a side with no stakes yet. It lies below the range of real coefficients, which
        // start at 1.0.
        if (poolTeam <= 0) return 0.0;
        // На вторую сторону никто не ставил — коэффициент 1.0, ставка просто возвращается.
        if (poolOther <= 0) return 1.0;
        // Example: pools 100 and 50 at a 10% fee give 150 * 90 / 100.0 = 135.0, so raw is 1.35.
        double distributable = (poolTeam + poolOther) * (100 - fee(feePercent)) / 100.0;
        double raw = distributable / poolTeam;
        // Округляем вниз до сотых и держим коэф не меньше 1.00 (комиссия не превращает ставку в убыток).
        return Math.max(1.0, Math.floor(raw * 100.0) / 100.0);
    }

    /**
     * Выплата одному победившему игроку.
     *
     * @param amount     его ставка
     * @param poolWinner его пул
     * @param poolLoser  пул проигравшей стороны
     * @param feePercent комиссия
     * @return сколько вернуть победителю (целых)
     */
    public static long payout(long amount, long poolWinner, long poolLoser, int feePercent) {
        if (poolWinner <= 0 || poolLoser <= 0) return amount; // односторонний пул — возврат ставки
        // Integer division truncates, so the multiply comes before the divide. Example: stake 20,
        // pools 100 and 50, fee 10: distributable 135, payout 20 * 135 / 100 = 27.
        long distributable = (poolWinner + poolLoser) * (100 - fee(feePercent)) / 100;
        // Минимум — возврат своей ставки (даже если комиссия/доля съели бы выигрыш).
        return Math.max(amount, amount * distributable / poolWinner);
    }
}
