var i18n = {
    en: { "disarmed": "Disarmed", "partial": "Partial", "armed": "Armed" },
    fr: {
        "Myfox alarm system": "Alarme Myfox", "Email": "E-mail", "Password": "Mot de passe",
        "Connecting...": "Connexion...", "Please enter your email and password": "Veuillez saisir votre e-mail et votre mot de passe",
        "Login refused": "Identifiants refusés", "No Myfox site found": "Aucun site Myfox trouvé", "Site:": "Site :",
        "Refresh": "Rafraîchissement", "Alarm": "Alarme",
        "disarmed": "Désactivée", "partial": "Partielle", "armed": "Activée"
    }
};
