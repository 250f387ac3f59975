var i18n = {
    en: { "steps": "Steps", "distance": "Distance", "calories": "Calories", "floors": "Floors", "weight": "Weight" },
    fr: {
        "Fitbit activity tracker": "Bracelet d'activité Fitbit", "Connecting...": "Connexion...",
        "Authorization failed": "L'autorisation a échoué", "Could not reach Fitbit": "Fitbit est injoignable",
        "Connected as": "Connecté en tant que", "Refresh": "Rafraîchissement",
        "steps": "Pas", "distance": "Distance", "calories": "Calories", "floors": "Étages", "weight": "Poids"
    }
};
