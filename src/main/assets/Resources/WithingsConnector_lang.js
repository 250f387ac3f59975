var i18n = {
    en: { "weight": "Weight", "fat": "Fat ratio", "pulse": "Heart pulse" },
    fr: {
        "Withings scales and health devices": "Balances et objets de santé Withings", "Connecting...": "Connexion...",
        "Authorization failed": "L'autorisation a échoué", "Could not reach Withings": "Withings est injoignable",
        "Connected": "Connecté", "weight": "Poids", "fat": "Masse grasse", "pulse": "Pouls"
    }
};
