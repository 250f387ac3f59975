var i18n = {
    en: { "steps": "Steps", "distance": "Distance", "calories": "Calories", "sleep": "Sleep", "weight": "Weight" },
    fr: {
        "Jawbone activity tracker": "Traqueur d'activité Jawbone", "Connecting...": "Connexion...",
        "Authorization failed": "L'autorisation a échoué", "Could not reach Jawbone": "Jawbone est injoignable",
        "Connected as": "Connecté en tant que", "Refresh": "Rafraîchissement",
        "steps": "Pas", "distance": "Distance", "calories": "Calories", "sleep": "Sommeil", "weight": "Poids"
    }
};
